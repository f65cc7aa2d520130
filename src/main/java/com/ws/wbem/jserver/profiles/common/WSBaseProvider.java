package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.ProviderClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Base of the server's own providers and services. The repository keeps the
 * SystemName of their instances as "unknown"; instances handed out carry the
 * host name, and cleanSystemName maps them back before they reach the
 * repository.
 */
public class WSBaseProvider {

    /**
     * SystemName value stored in the repository
     */
    private static final String UNKNOWN_SYSTEM = "unknown";

    private static final String SYSTEM_NAME = "SystemName";

    protected static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    /**
     * the repository, which stores the static instances
     */
    protected CIMRepository mInternalProvider;

    protected ProviderHandle mHandle;

    /**
     * Keeps the handle and the repository it reaches.
     * 
     * @param handle
     *            the server's provider handle
     * @throws WBEMException
     *             on errors
     */
    public void initialize(ProviderHandle handle) throws WBEMException {
        mHandle = handle;
        mInternalProvider = ((ProviderClient) handle).getRepository();
    }

    /**
     * @return the instance with the properties replaced or added
     */
    protected CIMInstance deriveInstance(CIMInstance instance, CIMProperty[] properties) {
        return instance.deriveInstance(properties);
    }

    /**
     * @return the path with its SystemName key as the repository stores it
     */
    protected CIMObjectPath cleanSystemName(CIMObjectPath path) {
        CIMProperty<?>[] keys = path.getKeys();
        for (int i = 0; i < keys.length; i++) {
            if (SYSTEM_NAME.equalsIgnoreCase(keys[i].getName())) {
                keys[i] = new CIMProperty<String>(keys[i].getName(), CIMDataType.STRING_T, UNKNOWN_SYSTEM, true);
            }
        }
        return new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), path.getNamespace(),
                path.getObjectName(), keys);
    }

    /**
     * @return the instance with its SystemName as the repository stores it
     */
    protected CIMInstance cleanSystemName(CIMInstance instance) {
        CIMInstance clean = instance;
        CIMProperty<?> systemName = instance.getProperty(SYSTEM_NAME);
        if (null != systemName) {
            clean = instance.deriveInstance(new CIMProperty[] { new CIMProperty<String>(systemName.getName(),
                    CIMDataType.STRING_T, UNKNOWN_SYSTEM, systemName.isKey()) });
        }
        return clean.deriveInstance(cleanSystemName(instance.getObjectPath()));
    }

    /**
     * @return the name of this host, the SystemName of the instances handed
     *         out
     * @throws WBEMException
     *             if the host name cannot be found
     */
    public static String getHostName() throws WBEMException {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage(), null, e);
        }
    }
}
