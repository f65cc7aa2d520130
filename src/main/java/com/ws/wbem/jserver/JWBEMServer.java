package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;

import java.util.logging.LogManager;

public class JWBEMServer {
    private static JServer mJServer;

    /**
     * Requires a prior StartJWBEMServer call. Only the most recently started server is closed.
     */
    public static void close() {
        mJServer.close();
    }
    public static void setEmbedded(JWBEMServerProtocolData data) {
        JServerSettings.setEmbedded(data);
    }
    public static WBEMServer StartJWBEMServer(JServerProperties properties)
    throws Exception {
        mJServer = new JServer(properties);
        return (mJServer);
    }
    /**
     * Leaves the log to the server: the default manager's reset at exit runs beside the
     * shutdown hook that closes the server and would drop the hook's records.
     */
    public static class ShutdownLogManager extends LogManager {
        @Override
        public void reset() {
        }
    }
    /**
     * Starts the standalone server; it runs until the process ends, when the shutdown hook
     * closes it.
     */
    public static void main(String[] args)
    throws Exception {
        System.setProperty("java.util.logging.manager", ShutdownLogManager.class.getName());
        StartJWBEMServer(new JServerProperties());
        // Endpoints opened while the server runs listen on daemon threads, so this thread keeps
        // the process alive.
        Thread.currentThread().join();
    }
    private JWBEMServer() {
    }
}
