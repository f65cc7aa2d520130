package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;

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
    private JWBEMServer() {
    }
}
