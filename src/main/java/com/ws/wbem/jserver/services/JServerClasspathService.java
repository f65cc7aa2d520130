package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.JServerClassLoader;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Owns the class loader that providers are loaded from. The URLs of the
 * WS_WBEMServerLibraryPath instances are added to it at start, and each new
 * instance adds its URL.
 */
public class JServerClasspathService implements JServerService {

    private final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    private final JServerClassLoader mLoader = new JServerClassLoader(JServerProperties.getBasedir(),
            null, JServerClasspathService.class.getClassLoader());

    /**
     * @return the class loader that holds the library paths.
     */
    public ClassLoader getClassLoader() {
        return mLoader;
    }

    /**
     * Adds the URL to the class path.
     *
     * @param add true: the callers only add (a class loader can't give up a URL).
     * @return true when the URL was added.
     */
    public boolean updateclasspath(String url, boolean add) {
        try {
            mLoader.addURL(new URL(url));
            return true;
        } catch (MalformedURLException e) {
            mLogger.log(Level.WARNING, "Invalid library path URL: " + url, e);
            return false;
        }
    }

    /**
     * Adds the library paths stored in the repository.
     */
    @Override
    public void initialize(WBEMServer server, ProviderHandle handle, Logger logger) {
        try {
            CloseableIterator<CIMInstance> paths = handle.enumerateInstances(new CIMObjectPath(null, null, null,
                    JServerProperties.getInteropNamespace(),
                    JServerSettings.replaceSchemaClassName("WS_WBEMServerLibraryPath"), null), null);
            while (paths.hasNext()) {
                updateclasspath((String) paths.next().getPropertyValue("url"), true);
            }
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Could not read the library paths", e);
        }
    }

    @Override
    public void close() throws WBEMException {
    }

    @Override
    public void reset() throws WBEMException {
    }
}
