package com.ws.wbem.jserver;

import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * The ProtocolServiceFactory class returns objects that support the
 * ClientProtocolAdapter interface for the specified protocol.
 * <p>
 * The ProtocolServiceFactory class finds and returns the protocol service
 * implementation class that matches the supplied specifier. The mappings from
 * protocol specifiers to service classes is specified in the
 * ProtocolServiceFactory.properties file.
 */
public final class ProtocolServiceFactory {
    private static final String FILE_NAME = "com.ws.wbem.jserver.ProtocolServiceFactory";
    private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
    /**
     * One adapter per protocol name, created on first request and shared by all callers.
     */
    private static final Map<String,ClientProtocolAdapter> mProtocolAdapter = new ConcurrentHashMap<String,ClientProtocolAdapter>();

    /**
     * Returns the ClientProtocolAdapter instance for the supplied protocol name
     */
    public static ClientProtocolAdapter getProtocolAdapter(final String protocolName)
    throws WBEMException {
        ClientProtocolAdapter adapter = mProtocolAdapter.get(protocolName);
        if (null == adapter) {
            try {
                // The lookup is repeated under the lock so two callers racing on the same name do
                // not both create an adapter.
                synchronized(mProtocolAdapter) {
                    adapter = mProtocolAdapter.get(protocolName);
                    if (null == adapter) {
                        // An unknown protocol name makes getString throw MissingResourceException,
                        // which ends in the outer catch as CIM_ERR_FAILED.
                        String className = ResourceBundle.getBundle(FILE_NAME).getString(protocolName);
                        Class<?> adapterClass = null;
                        if(null != className) {
                            try {
                                adapterClass = Class.forName(className);
                            } catch (Exception e) {
                                mLogger.log(Level.SEVERE,"Class.forName failed!",e);
                                // This exception is also caught by the outer catch, logged again,
                                // and replaced by one carrying only CIM_ERR_FAILED.
                                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to load protocol service", null, e);
                            }

                            // Needs a public no-argument constructor and a ClientProtocolAdapter
                            // type. A failed creation is not cached, so the next call retries.
                            adapter = (ClientProtocolAdapter)adapterClass.getConstructor().newInstance();
                            mProtocolAdapter.put(protocolName, adapter);
                        }
                    }
                }
            } catch (Exception e) {
                mLogger.log(Level.SEVERE,"ProtocolService.getAdapter failed!",e);
                throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
            }
        }
        return adapter;
    }
    public static Enumeration<String> getProtocolList() {
        // Lists every configured name, including ones whose class may fail to load.
        return ResourceBundle.getBundle(FILE_NAME).getKeys();
    }
}
