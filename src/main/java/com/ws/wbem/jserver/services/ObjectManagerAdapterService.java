/*
 * Manages the repository records of the object manager's protocol adapters and loads, starts and
 * stops the adapter classes they name. Clients see the host name in SystemName, while the internal
 * provider stores the literal "unknown"; generateObjectPath, generateInstance and the
 * generateRepository helpers convert between the two forms on every read and write. createInstance
 * and invokeMethod load adapters through initializeAdapter, which registers them in the static
 * ppaMap and ihaMap. updateStatus caches the latest status-bearing instance per adapter Name in
 * adapterInsts, and invokeMethod and modifyInstance write that cached copy back. close resets
 * stale Started flags and shuts down every adapter group.
 */
package com.ws.wbem.jserver.services;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.IndicationHandler;
import com.ws.wbem.jserver.JServerClassLoader;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.ProviderAdapter;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/** 
 *  Instance provider for ObjectManagerAdapter instances. It keeps track of
 *  the properties of the protocol adapters (CPAs, PPAs and indication
 *  handler adapters) and initializes, starts and stops them.
 */
public class ObjectManagerAdapterService extends BaseInstanceProvider implements JServerService {

    /**
     * Error text for a modify request whose path lacks keys; modifyInstance passes the same
     * wording as a literal.
     */
    private static final String ERR_INVALID_OBJECT_PATH = "Invalid objectPath";

    /**
     * Value of EnabledDefault that lets initializeAdapter start an adapter; updateStatus also
     * writes it as EnabledState after a successful start.
     */
    private static final UnsignedInteger16 CPV_ENABLEDSTATE_ENABLED =
         new UnsignedInteger16(2);

    /**
     * Value of EnabledDefault that makes close clear a stale Started flag; it is also the default
     * startup mode when EnabledDefault is missing or unreadable.
     */
    private static final UnsignedInteger16 CPV_ENABLEDSTATE_DISABLED =
         new UnsignedInteger16(3);

    /**
     * HealthState written by updateStatus for every status except 7.
     */
    private static final UnsignedInteger16 CPV_HEALTHSTATUS_OK =
         new UnsignedInteger16(5);

    /**
     * HealthState written by updateStatus only when the status is 7, which initializeAdapter
     * reports when loading or starting an adapter fails.
     */
    private static final UnsignedInteger16 CPV_HEALTHSTATUS_NRERROR =
         new UnsignedInteger16(30);


    /**
     * Provider protocol adapters (AdapterType 3) keyed by their Name property. The map is static
     * and synchronized, so every instance of this service shares it; initializeAdapter adds an
     * entry only after the adapter has initialized and, if requested, started.
     */
    private static Map<String, ProviderAdapter> ppaMap =
                   Collections.synchronizedMap(new HashMap<String, ProviderAdapter>());
    
    /**
     * Indication handler adapters (AdapterType 4) keyed by Name. initializeAdapter adds an entry
     * before calling initialize on the handler, so a handler whose initialize fails stays
     * registered.
     */
    private static Map<String, IndicationHandler> ihaMap =
                   Collections.synchronizedMap(new HashMap<String, IndicationHandler>());

    /**
     * Latest status-bearing copy of each adapter instance, keyed by its Name. updateStatus and
     * generateInstance fill it, and invokeMethod and modifyInstance write these copies back to the
     * internal provider.
     */
    private static Map<String, CIMInstance> adapterInsts =
                   Collections.synchronizedMap(new HashMap<String, CIMInstance>());

    /**
     * Maps an indication handler type number to the ihaMap key used by getIHAHandle. Index 0 and 1
     * have no key, so types 0 and 1 yield no handler; for example, type 4 looks up
     * "IH:WS-Management".
     */
    private static final String[] INDICATION_HANDLER_PROTOCOLS = new String[] {
            null,
            null,
            "IH:CIM-XML",
            "IH:SM CLP",
            "IH:WS-Management",
            "IH:WSDM",
            "IH:SMTP"
    };

    /**
     * Only properties a client may change through modifyInstance. They are stored in lowercase, so
     * the check there lowercases each requested name and matches regardless of case.
     */
    private static final List<String> writePropNames =
    Arrays.asList(new String[] {"EnabledDefault".toLowerCase(),
                                "PortNumber".toLowerCase()});
    
    /**
     * Starts and stops adapter groups by type. It stays null until the server-level initialize
     * runs, which is why close checks it before stopping adapters.
     */
    private CIMOMServices mJServerService;
    
    /**
     * Host name that replaces the stored SystemName "unknown" in results. It is set to "unknown"
     * itself when the host name cannot be found, which makes the conversion leave values
     * unchanged.
     */
    private String mServerName;

    /**
     * Looks up an indication handler by type number. The number is turned into a key through
     * INDICATION_HANDLER_PROTOCOLS, and the key is then looked up in ihaMap.
     */
    public static IndicationHandler getIHAHandle(int type) {
        IndicationHandler result = null;
        // Types at or beyond the table length (7 and up) yield null without touching the map.
        if (type < INDICATION_HANDLER_PROTOCOLS.length) {
            String key = INDICATION_HANDLER_PROTOCOLS[type];
            mLogger.log(Level.INFO, "Returning IHA Handle: {0}", key);
            // A null key covers types 0 and 1; those return null instead of looking up a null key.
            if (null != key) {
                result = ihaMap.get(key);
            }
        }
        return result;
    }

    /**
     * @return a array of all registered Indication Handler Adapters.
     */
    public static IndicationHandler[] getIHAHandles() {
        // A handler registered under several Names appears once in the result because the values
        // pass through a HashSet. The order of the array is not defined, and an empty map gives an
        // empty array.
        Iterator<IndicationHandler> iter = ihaMap.values().iterator();
        Set<IndicationHandler> set = new HashSet<IndicationHandler>();
        while (iter.hasNext()) {
            set.add(iter.next());
        }
        IndicationHandler[] result = set.toArray(new IndicationHandler[set.size()]);
        mLogger.log(Level.INFO, "Returning IHA Handles: {0}", Arrays.toString(result));
        return result;
    }

    /** 
     *   This is how one gets a provider protocol adapter.
     */
    public static ProviderAdapter getPPAHandle(String name) {
        // Logs before the null check, so the lookup request is logged even for a null name.
        mLogger.log(Level.INFO, "Returning PPA Handle: {0}", name);
        if (name == null) {
            return null;
        }
        return ppaMap.get(name);
    }

    /**
     * Applies the port and cipher values of the one-time properties file of
     * the given protocol and deletes the file afterwards.
     */
    private CIMInstance checkProperties(CIMInstance inst, String protocol) {
        // The protocol picks both the one-time properties file and the key of its port entry. Any
        // other protocol returns the instance unchanged, and matching is case-sensitive.
        String propfile;
        String baseName;
        if (protocol.equals("CIM-XML")) {
            baseName = "cimxmlcpa.properties";
            propfile = "HTTPPort";
        } else if (protocol.equals("CIM-XML-TLS")) {
            baseName = "cimxmlscpa.properties";
            propfile = "HTTPSPort";
        } else if (protocol.equals("WS-Management")) {
            baseName = "wsmancoma.properties";
            propfile = "WSMANPort";
        } else if (protocol.equals("WS-Management-TLS")) {
            baseName = "wsmanscoma.properties";
            propfile = "WSMANSPort";
        } else {
            return inst;
        }
        try {
            mLogger.log(Level.INFO, "starting to process {0}", baseName);
            // The file is read from the server's properties directory. If the file is missing,
            // opening it throws, the outer handler logs this at INFO level, and the instance is
            // returned unchanged.
            String propDir =  JServerProperties.getPropertiesDirectory();
            Properties props = new Properties();
            
            FileInputStream fis =
                new FileInputStream(propDir + File.separator + baseName);

            // Closing in finally releases the stream even when load fails.
            try {
                props.load(fis);
            } finally {
                fis.close();
            }

            // retrieve the port value
            String portNum = props.getProperty(propfile);
            // A missing port entry leaves PortNumber unchanged while ciphers are still processed.
            if (portNum != null) {
                try {
                    if (mLogger.isLoggable(Level.INFO)) {
                        mLogger.log(Level.INFO,
                         "Retrieved {0} value {1} from file {2}",
                         new Object[] { propfile, portNum, baseName });
                    }
                    // Surrounding whitespace is trimmed before parsing, so a value of " 5989 "
                    // becomes 5989. A non-numeric value is logged as SEVERE and only the port
                    // update is skipped.
                    int port = Integer.parseInt(portNum.trim());
                    CIMProperty portProp =
                        new CIMProperty("PortNumber",
                        CIMDataType.UINT32_T, new UnsignedInteger32(port), false);
                    // The new port goes into both the returned instance, which initializeAdapter
                    // then starts with, and the repository record, written in its "unknown"
                    // SystemName form.
                    inst = inst.deriveInstance(new CIMProperty[]{ portProp });

                    // now modify the instance with the new port
                    String[] modifiedProps =
                        new String[]{ "PortNumber" };
                    mInternalProvider.modifyInstance(
                        generateRepositoryInstance(inst),
                        modifiedProps);
                } catch (NumberFormatException nfe) {
                    mLogger.log(Level.SEVERE, "Port value, {0}, was not a valid int value", portNum);
                }
            }

            // retrieve the ciphers value

            String cipherList = props.getProperty("Ciphers");
            // A value of "default" (any case) becomes a null cipher array. Any other value is
            // split on commas with optional whitespace around them, so "A , B" becomes ["A","B"].
            if (cipherList != null) {
                try {
                    String[] ciphers = null;
                    if (!"default".equalsIgnoreCase(cipherList)) {
                        ciphers = cipherList.split("\\s*,\\s*");
                    }
                    // A non-null return names the invalid ciphers; in that case no setting data is
                    // changed.
                    String invalidCiphers = CipherUtilities.validateCiphers(ciphers);
                    if (mLogger.isLoggable(Level.INFO)) {
                        mLogger.log(Level.INFO, "One-time properties file, {0}, contained the following ciphers {1}", new Object[] {baseName, cipherList } );
                    }
                    if (invalidCiphers != null) {
                        mLogger.log(Level.SEVERE, "One-time properties file, {0}, contained ciphers but some were invalid. SettingData class will NOT be updated. Invalid ciphers were: {1}", new Object[]{ baseName, invalidCiphers });
                    }
                    else {
                        // Only the first CIM_SettingData associated to the adapter through
                        // CIM_ElementSettingData receives the cipher list. Finding no associated
                        // instance changes nothing.
                        CloseableIterator<CIMInstance> iter =
                            mHandle.associatorInstances(inst.getObjectPath(),
                               "CIM_ElementSettingData", "CIM_SettingData",
                               "ManagedElement", "SettingData", null);
                        if (iter.hasNext()) {
                            CIMInstance sd = iter.next();
                            CIMProperty cipherProp =
                                new CIMProperty("EnabledCipherSuites",
                                    CIMDataType.STRING_ARRAY_T, ciphers, false);
                            sd = deriveInstance(sd, new CIMProperty[] { cipherProp } );
                            mInternalProvider.modifyInstance(sd, new String[] { "EnabledCipherSuites" } );
                            mLogger.info("Modified instance with new ciphers");
                        }
                    }
                } catch (WBEMException e) {
                    // The message uses the wrapped cause when there is one, otherwise the
                    // exception itself. A failure here still lets the file be deleted below.
                    Throwable cause = e.getCause();
                    if (null == cause) {
                        cause = e;
                    }
                    String message = String.format("One-time properties file \"%s\" has Ciphers but an exception was caught trying to get the SettingsData instance to modify: %s", baseName, cause.getMessage());
                    mLogger.log(Level.SEVERE, message, cause);
                }
            }
 
            // now delete the properties file

            new File(propDir + File.separator + baseName).delete();
        } catch (Throwable t) {
            // Any failure before the delete step, including a missing file, skips the deletion and
            // is logged only at INFO. The instance as derived so far is returned.
            mLogger.log(Level.INFO, "Caught exception processing " + baseName, t);
        }
        return inst;
    }
    
    /**
     * Resets the Started flag of disabled adapters and shuts down all
     * protocol adapters and indication handler adapters.
     */
    @Override
    public void close() throws WBEMException {
        // The base provider is closed first; the steps below still run afterwards.
        super.close();
        try {
            // Goes through every adapter record in the interop namespace and resets Started to
            // false where EnabledDefault is disabled and Started is true. All four checks guard
            // against missing properties or null values.
            CIMObjectPath cop = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), mClassName, null);
            CloseableIterator<CIMInstance> iter = mHandle.enumerateInstances(cop, null);
            while (iter.hasNext()) {
                CIMInstance inst = iter.next();
                CIMProperty enabledDefaultProp = inst.getProperty("EnabledDefault");
                CIMProperty startedProp = inst.getProperty("Started");
                if ((enabledDefaultProp != null) &&
                    (startedProp != null) &&
                    (enabledDefaultProp.getValue() != null) &&
                    (startedProp.getValue() != null) &&
                    ((enabledDefaultProp.getValue()).equals(CPV_ENABLEDSTATE_DISABLED)) &&
                    ((startedProp.getValue()).equals(Boolean.TRUE))) {
                    // The record is converted to its "unknown" SystemName form before writing, so
                    // it matches the stored key.
                    inst = inst.deriveInstance(new CIMProperty[] { new CIMProperty("Started", CIMDataType.BOOLEAN_T, Boolean.FALSE, false) });
                    inst = generateRepositoryInstance(inst);
                    String[] modifiedProps = new String[] { "Started" }; 
                    mInternalProvider.modifyInstance(inst, modifiedProps);
                }
            }
        } catch (Throwable t) {
            mLogger.log(Level.WARNING, "Could not reset the Started flag of disabled adapters", t);
        }
        mLogger.info("Stop allprotocol adapters");
        // Adapter types 2, 3 and 4 are stopped in that order. A failure for one type is logged and
        // the next type is still stopped.
        if (mJServerService != null) {
            for (int i = 2; i < 5; ++i ) {
                try {
                    mJServerService.stopProtocolAdapters(i);
                } catch (Exception e) {
                    LogRecord lr = new LogRecord(Level.SEVERE, "Exception shutting down adpater type {0}");
                    lr.setParameters(new Object[] {i});
                    lr.setThrown(e);
                    mLogger.log(lr);
                }
            }
        }
        // Each registered handler is shut down separately, so one failing handler does not stop
        // the rest.
        IndicationHandler[] handlers = getIHAHandles();
        for (IndicationHandler handler : handlers) {
            try {
                handler.shutdown();
            } catch (Exception e) {
                LogRecord lr = new LogRecord(Level.SEVERE, "Exception shutting down IHA Adapter");
                lr.setThrown(e);
                mLogger.log(lr);
            }
        }
    }

    /**
     * When a ObjectManagerAdapter instance is created, the adapter it
     * represents is initialized and started.
     * 
     * @param inst CIMInstance
     * @throws WBEMException
     */
    @Override
    public synchronized CIMObjectPath createInstance(CIMInstance inst) throws WBEMException {
        // The record is stored in its "unknown" SystemName form. The original path is kept only
        // for the scheme, host, port and namespace needed if the record must be deleted again.
        inst = generateRepositoryInstance(inst);

        CIMObjectPath copByName = inst.getObjectPath();
        CIMObjectPath intReturnPath = mInternalProvider.createInstance(inst);

        // Loads the adapter and starts it if EnabledDefault is enabled. Any WBEMException deletes
        // the just-created record using the stored keys, so a failed adapter leaves no record
        // behind.
        try {
            // intialize will start the service if it initializes correctly.
            initializeAdapter(inst, true, WBEMOperation.CREATEINSTANCE, null);
        } catch (WBEMException e) {
            // Remove the instance just created and rethrow the exception.
            CIMObjectPath deleteError = new CIMObjectPath(copByName.getScheme(),
            copByName.getHost(),
            copByName.getPort(),
            copByName.getNamespace(), 
            intReturnPath.getObjectName(),
            intReturnPath.getKeys()); 
            mInternalProvider.deleteInstance(deleteError);
            throw e;
        } 
        // The path returned to the client shows the host name instead of the stored "unknown".
        return generateObjectPath(intReturnPath);      
    }

    /**
     * Delete the instance in the internal provider.
     * 
     * @param objectPath CIMObjectPath
     * @throws WBEMException
     */
    @Override
    public synchronized void deleteInstance(CIMObjectPath objectPath) throws WBEMException {
        // generateObjectPath turns the client's SystemName key into the stored form before the
        // deletion. This only removes the record; it neither stops the adapter nor clears it from
        // the maps.
        mInternalProvider.deleteInstance(generateObjectPath(objectPath)); 
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath objectPath,
            String[] properties,
            String queryLang,
            String query,
            boolean continueOnError) throws WBEMException {
        try {
            // Every failure, including a WBEMException from the internal provider, is rethrown as
            // a generic failure for this path.
            CloseableIterator<CIMInstance> instances = mInternalProvider.enumerateInstances(objectPath, properties, queryLang, query, continueOnError);
            // All results are read into a list up front, each converted to the client's SystemName
            // form.
            return generateInstances(instances, false);
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Error trying to enumerateInstances of ObjectManagerAdapter!", e);
            throw WBEMOperationErrors.getOtherFailureException(objectPath, e,
                                                               WBEMOperation.ENUMERATEINSTANCES, null);
        }
    }

    /**
     * Converts a stored instance to the form returned to clients. If an instance with the same
     * Name is cached in adapterInsts, the returned instance has the cached instance's structure
     * but only the property names of the given instance; otherwise only SystemName and the path
     * are converted. A null input gives null.
     */
    private CIMInstance generateInstance(CIMInstance inst) {
        CIMInstance result = null;
        if (inst == null) {
            return null;
        }

        // Filter On Static set and only add changed instances.
        String instanceName = (String)inst.getPropertyValue("Name");
        // The cache lookup uses the Name value, so a null Name falls through to the plain
        // conversion in the else branch.
        CIMInstance staticInst = adapterInsts.get(instanceName);
        if (instanceName != null && staticInst != null) {
            //Need to replace the new instance values in the static set
            ArrayList<CIMProperty> props = new ArrayList<CIMProperty>(5);
            ArrayList<String>      propNames = new ArrayList<String>();
            for (CIMProperty prop : inst.getProperties()) {
                String pName = prop.getName();
                propNames.add(pName);
                // check for property
                CIMProperty setprop = staticInst.getProperty(pName);
                // if exists, and not equal then update static instance with all (key and non-key)
                // changed props. 
                if (setprop != null) {
                    // SystemName is always replaced with its converted value, so whenever both
                    // instances carry SystemName the property list is never empty and the branch
                    // below always runs.
                    if (pName.equalsIgnoreCase("SystemName")) {
                        String systemName = getSystemName(prop);
                        CIMProperty sysprop = new CIMProperty( "SystemName",
                                                               CIMDataType.STRING_T,
                                                               systemName,
                                                               prop.isKey());
                        props.add(sysprop); 
                    } else if (!isPropertyEqual(setprop, prop, false)) {
                        props.add(prop);
                    }
                }
            }
            // When properties differ, the given instance with converted SystemName replaces the
            // cached base. When the list is empty, the cached instance is returned as it is,
            // filtered to the given property names.
            if (!props.isEmpty()) {
                // update the static instance
                staticInst = inst.deriveInstance(props.toArray(new CIMProperty[props.size()]));
                CIMObjectPath intObjectPath = generateObjectPath(inst.getObjectPath());
                staticInst = staticInst.deriveInstance(intObjectPath);
                // The cache receives the given instance, not the derived one.
                adapterInsts.put(instanceName, inst);
            }
            // keep only the properties of the given instance
            result = staticInst.filterProperties(propNames.toArray(new String[propNames.size()]));         
        } else {
            // A missing SystemName property is added as a key. getSystemName returns "unknown"
            // when the property is missing.
            boolean keyflag = true;
            CIMProperty systemProp = inst.getProperty("SystemName");
            String systemName = getSystemName(systemProp);
            if (systemProp != null) {
                keyflag = systemProp.isKey();
            }
            // The path keys get the same SystemName conversion so that path and properties agree.
            CIMObjectPath intObjectPath = generateObjectPath(inst.getObjectPath());
            result = inst.deriveInstance(new CIMProperty[]{
                new CIMProperty("SystemName", 
                CIMDataType.STRING_T,
                systemName,
                keyflag)
            }).deriveInstance(intObjectPath);
        }
        return result;
    }

    /**
     * The whole source iterator is drained into a list, so the returned iterator holds no link to
     * the internal provider. A null source gives null.
     */
    private CloseableIterator<CIMInstance> generateInstances(CloseableIterator<CIMInstance> instances, boolean deep) {
        if (instances == null) {
            return null;
        }
        ArrayList<CIMInstance> instList = new ArrayList<CIMInstance>();
        while (instances.hasNext()) {
            // A null element in the source stays null in the list, because generateInstance
            // returns null for it.
            instList.add(generateInstance(instances.next()));
        }
        return new CloseableAddableIterator<CIMInstance>(instList.iterator());
    }


    /**
     * Rebuilds the path with only its SystemName key changed: the stored "unknown" becomes
     * mServerName, and any other value, including null, becomes "unknown". For example, with host
     * "srv1", "unknown" becomes "srv1" and "srv1" becomes "unknown".
     */
    private CIMObjectPath generateObjectPath(CIMObjectPath objectPath) {
        CIMObjectPath result = null;
        ArrayList<CIMProperty> keys = new ArrayList<CIMProperty>();
        CIMProperty newKey = null;
        if (objectPath == null) {
            return null;
        }
        CIMProperty[] oldKeys = objectPath.getKeys();
        for (CIMProperty prop : oldKeys) {
            // Key names are matched without regard to case, but the rebuilt key is always named
            // "SystemName". Null entries in the key array are carried over unchanged.
            if (prop != null && prop.getName().equalsIgnoreCase("SystemName")) {
                String value = "unknown";
                if (prop.getValue() != null) {
                    if (((String) prop.getValue()).equalsIgnoreCase("unknown")) {
                        value = mServerName;
                    }
                }
                newKey = new CIMProperty("SystemName",
                        CIMDataType.STRING_T,
                        value,
                        prop.isKey());
                keys.add(newKey);
            } else {
                keys.add(prop);
            }

        }
        // Scheme, host, port, namespace and class name are copied, so only the SystemName key
        // differs from the input path.
        result = new CIMObjectPath(objectPath.getScheme(),
                objectPath.getHost(),
                objectPath.getPort(),
                objectPath.getNamespace(),
                objectPath.getObjectName(),
                keys.toArray(new CIMProperty[0]));
        return result;
    }

    /**
     * Converts an instance to the form the internal provider stores: SystemName is set to
     * "unknown" in both the properties and the path. A missing SystemName property is added as a
     * key; a null input gives null.
     */
    private CIMInstance generateRepositoryInstance(CIMInstance inst) {

        CIMInstance result = null;

        if (inst != null) {
            boolean keyflag = true;
            CIMProperty systemProp = inst.getProperty("SystemName");
            if (systemProp != null) {
                keyflag = systemProp.isKey();
            }
            CIMObjectPath intObjectPath = generateRepositoryObjectPath(inst.getObjectPath());
            // The path is set in a second derive step so that the stored key matches the stored
            // SystemName property.
            result = inst.deriveInstance(new CIMProperty[]{
                        new CIMProperty("SystemName",
                        CIMDataType.STRING_T,
                        "unknown",
                        keyflag)
                    }).deriveInstance(intObjectPath);

        }

        return result;
    }

    /**
     * Replaces the value of any SystemName key with "unknown", keeping its key flag, and leaves
     * the other keys and path parts as they are. A null path gives null.
     */
    private CIMObjectPath generateRepositoryObjectPath(CIMObjectPath objectPath) {
        CIMObjectPath result = null;
        ArrayList<CIMProperty> keys = new ArrayList<CIMProperty>();
        CIMProperty newKey = null;
        if (objectPath == null) {
            return null;
        }
        CIMProperty[] oldKeys = objectPath.getKeys();
        for (CIMProperty prop : oldKeys) {
            if (prop != null && prop.getName().equalsIgnoreCase("SystemName")) {
                newKey = new CIMProperty("SystemName",
                        CIMDataType.STRING_T,
                        "unknown",
                        prop.isKey());
                keys.add(newKey);
            } else {
                keys.add(prop);
            }

        }
        result = new CIMObjectPath(objectPath.getScheme(),
                objectPath.getHost(),
                objectPath.getPort(),
                objectPath.getNamespace(),
                objectPath.getObjectName(),
                keys.toArray(new CIMProperty[0]));
        return result;
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath, String[] properties) throws WBEMException {

        // The client's SystemName key is turned into the stored form before the lookup, and the
        // result is converted back to the client form.
        CIMObjectPath intObjectPath = generateObjectPath(objectPath);
        CIMInstance result = mInternalProvider.getInstance(intObjectPath, properties);
        return generateInstance(result);
    }

    /**
     * Reads AdapterType, where 2, 3 and 4 are treated as CPA, PPA and indication handler. A
     * missing property or a value of another type is caught and reported as 0, which matches none
     * of them.
     */
    private UnsignedInteger16 getType(CIMInstance inst) {
        try {
            CIMProperty prop = inst.getProperty("AdapterType");
            return (UnsignedInteger16) prop.getValue();
        } catch (Exception e) {
            return new UnsignedInteger16(0);
        }
    }

    /**
     *
     * @param handle
     * @throws javax.wbem.WBEMException
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        // The class name is passed through the schema mapping; close enumerates instances of this
        // name.
        mClassName = JServerSettings.replaceSchemaClassName("WS_ObjectManagerAdapter");
        try {
            // Any failure while finding the host name falls back to "unknown". SystemName
            // conversion then maps "unknown" to itself.
            mServerName = getHostName();
        } catch (Exception e) {
            mServerName = "unknown";
        }
    }

    /**
     * Starts the provider protocol adapters (type 3) first and then the
     * indication handler adapters (type 4).
     * @param server
     * @param handle
     * @param logger
     */
    @Override
    public void initialize(WBEMServer server, ProviderHandle handle, Logger logger) {
        // The CIMOMServices helper is created here and receives this service; close uses it to
        // stop adapters.
        mJServerService = new CIMOMServices(handle, this);
        // PPAs are started before indication handlers; each call returns the number of adapters
        // started, which is only logged.
        int result = mJServerService.startProtocolAdapters(3);
        mLogger.log(Level.INFO, "Started {0} PPA's", result);
        result = mJServerService.startProtocolAdapters(4);
        mLogger.log(Level.INFO, "Started {0} IHA's", result);
    }

    /** 
     * Loads and initializes the adapter described by the instance and starts
     * it if requested and enabled. Used by createInstance and invokeMethod.
     */
    private CIMInstance initializeAdapter(CIMInstance inst, boolean start,
            WBEMOperation operation, String methodName)  throws WBEMException {

        String protocol;
        try {
             // A missing Name property raises the NullPointerException caught below, which becomes
             // a failure saying Name must not be null.
             CIMProperty prop = inst.getProperty("Name");
             protocol = (String) prop.getValue();
        } catch (NullPointerException e) {
            throw WBEMOperationErrors.getOtherFailureException(inst.getObjectPath(),
                 "The Name property shall not be null", operation, methodName);
        }

        mLogger.log(Level.INFO, "Initializing protocol adapter: {0}", protocol);

        // The one-time properties file is applied first, so a new port from it is already in the
        // instance the adapter is started with.
        inst = checkProperties(inst, protocol);

        Class cls = null;
        ProviderAdapter providerAdapter = null;
        IndicationHandler indicationHandler = null;
        try {

            // The optional classPath strings extend the loader, whose parent comes from the
            // Classpath service. A missing classPath means no extra paths are given.
            CIMProperty property = inst.getProperty("classPath");
            String[] paths = null;
            if (property != null) {
                paths = (String[])property.getValue();
            }

            ClassLoader loader =
                new JServerClassLoader(JServerProperties.getBasedir(),
                                       paths,((JServerClasspathService)JServerServiceAdapterFactory.getService("Classpath")).getClassLoader());

            // Handle holds the class name to load. If Handle is missing, the resulting exception
            // is reported through the catch-all below.
            property = inst.getProperty("Handle");
            String handleValue = (String) property.getValue();
            cls = loader.loadClass(handleValue);

            // A Name that is empty after trimming is rejected only after its class has loaded.
            if (protocol.trim().length() == 0) {
                throw WBEMOperationErrors.getOtherFailureException(inst.getObjectPath(),
                         "Name proeprty shall not be null", operation, methodName);
            }

            // EnabledDefault falls back to disabled when the property is missing or not an
            // UnsignedInteger16, so the adapter is loaded but not started.
            UnsignedInteger16 startUpMode =  CPV_ENABLEDSTATE_DISABLED;
            try {
                property = inst.getProperty("EnabledDefault");
                startUpMode = ((UnsignedInteger16) property.getValue());
            } catch (Exception e) {
            }
            // Only types 4 and 3 create an object. For any other type the class is only loaded,
            // and the instance is still marked with status 2.
            if (getType(inst).equals(new UnsignedInteger16(4))) {
                indicationHandler = (IndicationHandler) cls.newInstance();
                // The handler is registered before initialize runs, so getIHAHandles and close can
                // see it even if initialize or start fails.
                ihaMap.put(protocol, indicationHandler);
                indicationHandler.initialize(mHandle);
                // An adapter starts only when the caller asks for it and EnabledDefault is
                // enabled; invokeMethod always passes false here.
                if (start && startUpMode.equals(CPV_ENABLEDSTATE_ENABLED)) {
                    indicationHandler.start(inst);
                }
            } else if (getType(inst).equals(new UnsignedInteger16(3))) {
                // A PPA is registered only after initialize and any start succeed, so a failed PPA
                // is not in ppaMap.
                providerAdapter = (ProviderAdapter) cls.newInstance();
                providerAdapter.initialize(mHandle);
                if (start && startUpMode.equals(CPV_ENABLEDSTATE_ENABLED)) {
                    providerAdapter.start(inst);
                }
                // A later load with the same Name replaces the earlier entry without stopping it.
                ppaMap.put(protocol, providerAdapter);
            }

        } catch (Throwable e) {
            // Only one level of cause is unwrapped before the error is reported.
            Throwable causedBy = e;
            if (causedBy.getCause() != null) {
                causedBy = causedBy.getCause();
            }
            // Status 7 records the adapter as not started, disabled and in error in the cache
            // before the failure is raised.
            updateStatus(7, inst);

            throw WBEMOperationErrors.getOtherFailureException(inst.getObjectPath(),
                 causedBy, operation, methodName);
        }
        // Status 2 marks the adapter as started and enabled in the cache, even when start was
        // false or EnabledDefault was disabled.
        updateStatus(2, inst);
        return inst;
    }
    
    /**
     * Stop and start methods on the adapters.
     *
     */
    @Override
    public UnsignedInteger32 invokeMethod(CIMObjectPath objectPath, String methodName,
            CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
        String protocol = null;
        ProviderAdapter ppaService = null;
        IndicationHandler ihaService = null;

        // Reads the adapter record through getInstance, so a missing record throws before any
        // method-specific handling.
        CIMInstance inst = getInstance(objectPath, null);

        try {
            // A missing Name property returns 2 instead of raising an error.
            protocol = (String) inst.getProperty("Name").getValue();
        } catch (NullPointerException e) {
            return new UnsignedInteger32(2);
        }
        // Need to determine whether the adapter is ippa or cpa.
        UnsignedInteger16 targetType = getType(inst);
        UnsignedInteger16 ihpaType = new UnsignedInteger16(4);
        UnsignedInteger16 cpaType = new UnsignedInteger16(2);
        UnsignedInteger16 ppaType = new UnsignedInteger16(3);
        // Loads a PPA or indication handler on demand, without starting it, when no adapter is
        // registered under this Name. Type 2 needs no object here, and any other type raises
        // method-not-supported.
        try {
            if (targetType.equals(ppaType)) {

                // ppaMap stays empty for this Name if the on-demand load fails, so the start or
                // stop below has no target.
                ppaService = ppaMap.get(protocol);
                if (ppaService == null) {
                    mLogger.log(Level.INFO, "{0} POMA not initialized.", protocol);
                    // The method name shown in errors combines the class and method, such as
                    // "X.StartService".
                    initializeAdapter(inst, false, WBEMOperation.INVOKEMETHOD, objectPath.getObjectName() + "." + methodName);
                    ppaService = ppaMap.get(protocol);
                }
            } else if (targetType.equals(ihpaType)) {
                ihaService = ihaMap.get(protocol);
                if (ihaService == null) {
                    mLogger.log(Level.INFO, "{0} IHOMA not initialized", protocol);
                    initializeAdapter(inst, false, WBEMOperation.INVOKEMETHOD, objectPath.getObjectName() + "." + methodName);
                    ihaService = ihaMap.get(protocol);
                }
            } else if (!targetType.equals(cpaType)) {
                throw WBEMOperationErrors.getMethodNotSupportedException(objectPath, methodName, WBEMOperation.INVOKEMETHOD);
            }
        } catch (Throwable t) {
            // Every failure in the block above, including the method-not-supported error for other
            // types and any load failure, ends here and returns 3.
            mLogger.log(Level.WARNING, "Unexpected exception occurred, ",t);
            return new UnsignedInteger32(3);
        }

        // Method names are matched without regard to case. For type 2 the start and stop branches
        // only log, but the status and record are still updated.
        if (methodName.equalsIgnoreCase("StartService")) {
            if (targetType.equals(cpaType)) {
                mLogger.log(Level.INFO, "Start the {0} CPA Service!", protocol);
            } else if (targetType.equals(ppaType)) {
                mLogger.log(Level.INFO, "Start the {0} PPA Service!", protocol);
                if (null != ppaService) {
                    ppaService.start(inst);
                }
            } else if (targetType.equals(ihpaType)) {
                mLogger.log(Level.INFO, "Start the {0} IHA Service!", protocol);
                if (null != ihaService) {
                    ihaService.start(inst);
                }
            }
            // Status 2 marks the cached instance started and enabled; status 10 below marks it not
            // started and disabled with health OK.
            updateStatus(2, inst);
        } else if (methodName.equalsIgnoreCase("StopService")) {
            // Stop
            if (targetType.equals(cpaType)) {
                mLogger.log(Level.INFO, "Stop the {0} CPA Service!", protocol);
            } else if (targetType.equals(ppaType)) {
                mLogger.log(Level.INFO, "Stop the {0} PPA Service!", protocol);
                if (null != ppaService) {
                    ppaService.stop();
                }
            } else if (targetType.equals(ihpaType)) {
                mLogger.log(Level.INFO, "Stop the {0} IHA Service!", protocol);
                if (null != ihaService) {
                    ihaService.stop();
                }
            }
            updateStatus(10, inst);
        } else {
            // Any other method name raises method-not-supported; unlike the type check above, it
            // is not turned into a return code.
            throw WBEMOperationErrors.getMethodNotSupportedException(objectPath, methodName, WBEMOperation.INVOKEMETHOD);
        }
        // updateStatus keeps the cached copy under the same Name, so the new status is written
        // back in its "unknown" SystemName form. The null property list passes every property to
        // the internal provider.
        CIMInstance sInst = adapterInsts.get(protocol);
        mInternalProvider.modifyInstance(generateRepositoryInstance(sInst), null);
        return new UnsignedInteger32(0);
    }

    /**
     * Checks that only writable properties are changed and stores the cached
     * instance of the adapter in the internal provider.
     * 
     * @param inst
     * @param properties
     * @throws javax.wbem.WBEMException
     */
    @Override
    public synchronized void modifyInstance(CIMInstance inst, String[] properties) throws WBEMException {
        // The toString and Arrays.toString calls run only when FINE logging is on.
        if (mLogger.isLoggable(Level.FINE)) {
            mLogger.log(Level.FINE, "ObjectManagerAdapter.ModifyInstance called!");
            mLogger.log(Level.FINE, "Instance: {0}, propertyList: {1}",
                        new Object[]{inst.toString(), Arrays.toString(properties)});
        }

        // The incoming instance is converted first, so its path has the converted SystemName key
        // used for the repository lookup below.
        CIMInstance newInst = generateInstance(inst);
        CIMObjectPath objectPath = newInst.getObjectPath();
        if (objectPath == null || objectPath.getKeys() == null) {
            throw WBEMOperationErrors.getOtherFailureException(inst.getObjectPath(), "Invalid objectPath", WBEMOperation.MODIFYINSTANCE, null);
        }

        // The stored record is read so that, when no property list is given, the changed
        // properties can be found by comparing it with the converted instance.
        CIMInstance oldInst = mInternalProvider.getInstance(objectPath, null);
        String[] pnames = properties;
        // With no property list and no detected differences, pnames stays null and the request
        // fails below with "No changes were detected".
        if (pnames == null) {
            // determine properties which are changed.
            pnames = getListofChanges(oldInst, newInst);
        }
        if (pnames != null) {
            //check for writable properities only by this service
            for (String propName : pnames) {
                // Any requested or detected change other than EnabledDefault or PortNumber rejects
                // the whole request before anything is written.
                if (!writePropNames.contains(propName.toLowerCase())) {
                    throw WBEMOperationErrors.getOtherFailureException(inst.getObjectPath(),
                                                                       "The propertyList contains a property name that can not be changed for this instance: " + propName,
                                                                       WBEMOperation.MODIFYINSTANCE,
                                                                       null);
                }
            }
            // The Name key selects the cached copy from adapterInsts. A missing key or null value
            // fails with "Invalid 'name' property".
            CIMProperty objectKey = objectPath.getKey("Name");
            if ((objectKey != null) && (objectKey.getValue() != null)) {
                String key = (String) objectKey.getValue();
                // When a cached copy exists, that copy is what gets written, not the converted
                // instance from the request.
                CIMInstance sInst = adapterInsts.get(key);
                // an adapter not cached in this run stores the checked new instance
                mInternalProvider.modifyInstance(generateRepositoryInstance((null != sInst) ? sInst : newInst), null);
            } else {
                throw WBEMOperationErrors.getOtherFailureException(inst.getObjectPath(),
                                                                   "Invalid 'name' property",
                                                                   WBEMOperation.MODIFYINSTANCE, null);
            }
        } else {
            throw WBEMOperationErrors.getOtherFailureException(inst.getObjectPath(),
                                                               "No changes were detected in the instance!",
                                                               WBEMOperation.MODIFYINSTANCE,
                                                               null);
        }
    }

    /**
     * Does nothing: the adapter records and registered adapters stay as they are.
     */
    @Override
    public void reset() throws WBEMException {
    }

    /**
     * Converts a SystemName property value the same way as path keys: the stored "unknown" (any
     * case) becomes the host name, and any other value becomes "unknown". A missing property also
     * gives "unknown".
     */
    private String getSystemName(CIMProperty prop) {
        String result = "unknown";
        if (prop != null) {
            if (((String) prop.getValue()).equalsIgnoreCase("unknown")) {
                result = mServerName;
            }
        }
        return result;
    }

    /**
     * Update the OperationalStatus, HealthState, Started and EnabledState
     * values of the adapter instance and cache the result.
     * @param status
     * @param inst
     */
    private void updateStatus(int status, CIMInstance inst) {

        try {
            // OperationalStatus becomes a one-element array holding the status; for example,
            // status 10 gives [10].
            UnsignedInteger16[] oprStatus = {new UnsignedInteger16(status)};
            // Status 2 gives Started true, EnabledState enabled and health OK. Status 7 gives
            // Started false, disabled and the error health value. Any other status, such as 10,
            // gives Started false, disabled and health OK.
            UnsignedInteger16 healthValue = CPV_HEALTHSTATUS_OK;
            boolean startedValue = false;
            UnsignedInteger16 enabledValue = CPV_ENABLEDSTATE_DISABLED;
            switch (status) {
                case 2:
                        startedValue = true;
                        enabledValue = CPV_ENABLEDSTATE_ENABLED;
                        break;
                case 7:
                        healthValue = CPV_HEALTHSTATUS_NRERROR;
                        break;
                default: break;
            }
            CIMProperty operationalStatusProp =
                new CIMProperty("OperationalStatus",
                CIMDataType.UINT16_ARRAY_T,
                oprStatus,
                false);
            CIMProperty healthStateProp =
                new CIMProperty("HealthState",
                CIMDataType.UINT16_T,
                healthValue,
                false);
            CIMProperty startedProp =
                new CIMProperty("Started",
                CIMDataType.BOOLEAN_T,
                Boolean.valueOf(startedValue),
                false);
             
            CIMProperty enabledStateProp =
                new CIMProperty("EnabledState",
                CIMDataType.UINT16_T,
                enabledValue,
                false);
            CIMProperty[] miProps = new CIMProperty[]{
                enabledStateProp,
                startedProp,
                healthStateProp,
                operationalStatusProp
            };
            // Names of the four status properties. Properties of the input instance with these
            // exact names are dropped, so only the new values remain; the match is case-sensitive.
            String[] miPropsNames = new String[] {
                "OperationalStatus",
                "HealthState",
                "EnabledState",
                "Started"};
           
            // Create new instance.
            ArrayList<CIMProperty> newInstProps = new ArrayList<CIMProperty>();
            // Both branches add the new value, so all four status properties are always present
            // whether or not the input had them.
            for (CIMProperty miProp : miProps) {
                if (inst.getProperty(miProp.getName()) == null) {
                    newInstProps.add(miProp);
                } else {
                    newInstProps.add(miProp);
                }
            }
            String instanceName = null;
            // Carry over all properties to the new instance being processed
            for (CIMProperty prop : inst.getProperties()) {
                // All other properties are carried over, and the Name value found among them
                // becomes the cache key.
                if (!Arrays.asList(miPropsNames).contains(prop.getName())) { //exclude old instance's status props for new instance processing.
                    newInstProps.add(prop);
                    if (prop.getName().equalsIgnoreCase("Name")) {
                        instanceName = (String)prop.getValue();
                    }
                }
            }
            // The instance keeps the input's path, then generateInstance converts SystemName to
            // the client form before caching.
            inst = new CIMInstance(inst.getObjectPath(), newInstProps.toArray(new CIMProperty[newInstProps.size()]));
            
            // Cache the updated instance.
            inst = generateInstance(inst);
            // Without a Name property nothing is cached, and invokeMethod's later write-back has
            // no copy to use.
            if (instanceName != null) {
                adapterInsts.put(instanceName, inst);
            }

        } catch (Exception e) {
            // Failures are only logged, so callers go on as if the status had been recorded.
            mLogger.log(Level.SEVERE, "Could not update the status values of the Object Manager Adapter instance!", e);
        }
    }
}
