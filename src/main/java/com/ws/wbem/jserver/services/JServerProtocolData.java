package com.ws.wbem.jserver.services;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.ProtocolServiceFactory;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.embed.RequestHandler;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Supplies the protocols and protocol endpoints the server is configured
 * with.
 */
public class JServerProtocolData extends WSBaseProvider implements
        JWBEMServerProtocolData {

    /**
     * key suffix of the ip address entry in the tcppe.properties file
     */
    final static String IPADDRESS = "ipaddress";

    /**
     * key suffix of the exclusive entry in the tcppe.properties file
     */
    final static String EXCLUSIVE = "exclusive";

    private class PropFileInfo {
        private final InetAddress mIPAddress;

        private final ProtocolIFType mProtocolIFType;

        private final String mProtocol;

        private final int mPort;

        private final boolean mExclusive;

        private boolean mExists;

        /**
         * Constructor sets the properties
         * 
         * @param protocol
         *            the protocol
         * @param protocolIFType
         *            the ProtocolIFType
         * @param portNumber
         *            the port number
         * @param address
         *            the InetAddress retrieved from a file
         * @param exclusive
         *            True means don't allow any other endpoints that may
         *            already have been configurerd
         */
        public PropFileInfo(String protocol,
                ProtocolIFType protocolIFType, int portNumber,
                InetAddress address, boolean exclusive) {
            mProtocolIFType = protocolIFType;
            mProtocol = protocol;
            mPort = portNumber;
            mIPAddress = address;
            mExclusive = exclusive;
            mExists = false;
        }

        /**
         * 
         * @return True if an instance of TCPProtocolEndpoint exists in the
         *         repository that matches the data in the file
         */
        public boolean exists() {
            return mExists;
        }

        /**
         * getter routine
         * 
         * @return the inetaddress object
         */
        public InetAddress getIPAddress() {
            return mIPAddress;
        }

        /**
         * getter
         * 
         * @return value from properties file
         */
        public int getPort() {
            return mPort;
        }

        /**
         * getter
         * 
         * @return property value
         */
        public String getProtocol() {
            return mProtocol;
        }

        /**
         * getter routine
         * 
         * @return protocol type
         */
        public ProtocolIFType getProtocolIFType() {
            return mProtocolIFType;
        }

        /**
         * getter routine
         * 
         * @return property value
         */
        public boolean isExclusive() {
            return mExclusive;
        }

        /**
         * Marks that a repository instance matches this entry, so the entry
         * is not started a second time.
         */
        private void setExists() {
            mExists = true;
        }

    }

    /**
     * map to associate protocol ipaddress and port with properties from
     * configuration file
     */
    public final ConcurrentHashMap<String, PropFileInfo> mPropInfoMap;

    /**
     * server instance
     */
    private final WBEMServer mServer;

    /**
     * Reads the port configuration file and initializes the provider.
     * 
     * @param handle
     *            provider handle
     * 
     * @param server
     *            JServer server
     * 
     * @throws javax.wbem.WBEMException
     *             on errors
     */
    public JServerProtocolData(final ProviderHandle handle,
            final WBEMServer server) throws WBEMException {
        super();
        mServer = server;
        mPropInfoMap = new ConcurrentHashMap<String, PropFileInfo>();
        processPropFile();
        initialize(handle);
    }

    /**
     * Add the endpoints from the repository to the protocol. The repository
     * may contain several TCPProtocolEndpoint instances. Here, we find all
     * instances of assocated CIM_TCPProtocolEndpoint and add each one to the
     * protocol.
     * 
     * @param handler
     *            handler for requests
     * 
     * @param protocol
     *            protocol
     * 
     * @param protocolServicePath
     *            path of the CIM_ProtocolService instance that the protocol
     *            endpoints are registered under
     */
    private void addProtocolEndpoints(final ClientProtocolAdapter handler,
            final JServerProtocol protocol, final CIMObjectPath protocolServicePath) {

        try {
            // Find all instances of CIM_TCPProtocolEndpoint associated with the
            // protocol/protocolservice

            final CloseableIterator<CIMInstance> endpointIterator = getAssociatedTCPProtocolInstances(protocolServicePath);

            // Use information from repository to startup the endpoint.

            while (endpointIterator.hasNext()) {
                final CIMInstance protocolEndpoint = endpointIterator.next();
                final CIMObjectPath endpointPath = protocolEndpoint
                        .getObjectPath();

                final UnsignedInteger16 u16ProtocolIFType = (UnsignedInteger16) protocolEndpoint
                        .getPropertyValue("ProtocolIFType");

                /*
                 * Without a ProtocolIFType no properties file key can be
                 * built, so the endpoint is skipped.
                 */
                if (null == u16ProtocolIFType) {
                    Object[] args = { protocolEndpoint.getObjectPath() };
                    mLogger
                            .log(
                                    Level.WARNING,
                                    "TCPProtocolEndpoint {0} has a null ProtocolIFType Property.  This endpoint will not be started",
                                    args);
                    continue;
                }

                final ProtocolIFType protocolIFType = ProtocolIFType
                        .getProtocolIFType(u16ProtocolIFType.intValue());

                if (null == protocolIFType) {
                    Object[] args = { endpointPath, u16ProtocolIFType };
                    mLogger
                            .log(
                                    Level.WARNING,
                                    "TCPProtocolEndpoint {0} has an invalid ProtocolIFType property value, {1}.  This endpoint will not be started",
                                    args);
                    continue;
                }

                final String key = createPropFileKey(handler.getProtocolName(),
                        protocolIFType.getName());

                final PropFileInfo propFileInfo = mPropInfoMap.get(key);

                UnsignedInteger16 u16EnabledDefault = (UnsignedInteger16) protocolEndpoint
                        .getPropertyValue("EnabledDefault");
                EnabledDefault enabledDefault;
                if(null != u16EnabledDefault)
                    enabledDefault = EnabledDefault.getEnabledDefault(u16EnabledDefault.intValue());
                else
                    enabledDefault = EnabledDefault.Enabled;
                
                final String name = (String) protocolEndpoint
                        .getPropertyValue("Name");

                final UnsignedInteger32 portNumber = (UnsignedInteger32) protocolEndpoint
                        .getPropertyValue("PortNumber");

                if (null == portNumber) {
                    Object[] args = { endpointPath };
                    mLogger
                            .log(
                                    Level.WARNING,
                                    "TCPProtocolEndpoint {0} has a null PortNumber Property.  This endpoint will not be started",
                                    args);
                    continue;
                }

                final String ipAddressString = (String) protocolEndpoint
                        .getPropertyValue("BindToAddress");

                InetAddress ipAddress = null;
                try {
                    ipAddress = (null != ipAddressString) ? InetAddress
                            .getByName(ipAddressString) : null;
                } catch (UnknownHostException e) {
                    Object[] args = { endpointPath, ipAddressString };
                    mLogger
                            .log(
                                    Level.WARNING,
                                    "Could not bind TCPProtocolEndpoint {0} to IPAddress {1} because there is no IPProtocolEndpoint with that IP Address.  Will bind to all available IP Addresses",
                                    args);
                    ipAddress = null;
                }

                EnabledDefault updateEnabledDefault = null;
                InetAddress updateAddress = null;

                if (null != propFileInfo) {
                    final int infoPort = propFileInfo.getPort();
                    final InetAddress infoIPAddress = propFileInfo
                            .getIPAddress();

                    if (-1 != infoPort) {
                        /*
                         * This sets EnabledDefault to enabled for the endpoints
                         * on this port.
                         */
                        if (infoPort == portNumber.intValue()) {
                            propFileInfo.setExists();

                            if (enabledDefault != EnabledDefault.Enabled) {
                                updateEnabledDefault = EnabledDefault.Enabled;
                                enabledDefault = EnabledDefault.Enabled;
                            }
                            /*
                             * check to see if the ipaddress from the
                             * properties file is different than the
                             * IPAddress value for the endpoint in the
                             * repository
                             */
                            if (null != infoIPAddress
                                    && !infoIPAddress.equals(ipAddress)) {
                                updateAddress = infoIPAddress;

                                ipAddress = infoIPAddress;
                            }
                        } else if (propFileInfo.isExclusive()) {
                            /*
                             * we don't want another endpoint with this protocol
                             * on another port
                             */
                            if (enabledDefault != EnabledDefault.Disabled) {
                                updateEnabledDefault = EnabledDefault.Disabled;
                                enabledDefault = EnabledDefault.Disabled;
                            }
                        }
                    } else if (null != infoIPAddress) {
                        if (!infoIPAddress.equals(ipAddress)) {
                            updateAddress = infoIPAddress;
                            ipAddress = infoIPAddress;
                        }
                    } else if (propFileInfo.isExclusive()) {
                        updateEnabledDefault = EnabledDefault.Disabled;
                        enabledDefault = EnabledDefault.Disabled;
                    }
                }

                try {

                    final boolean enabled = (null != updateEnabledDefault) ? (updateEnabledDefault == EnabledDefault.Enabled)
                            : (enabledDefault == EnabledDefault.Enabled);

                    ipAddress = null != updateAddress ? updateAddress
                            : ipAddress;
                    final JServerEndpointHTTP endpoint = new JServerEndpointHTTP(
                            handler, name, portNumber.intValue(), protocolIFType,
                            handler.getProtocolName(), ipAddress, enabled, mHandle);

                    /*
                     * Set the updated values in the instance and update the
                     * repository. If any of the property objects are
                     * initialized, the instance must be updated.
                     */
                    List<CIMProperty<?>> listProps = new ArrayList<CIMProperty<?>>();
                    List<String> listwhichProps = new ArrayList<String>();

                    if (null != updateEnabledDefault) {
                        listProps.add(new CIMProperty("EnabledDefault",
                                        CIMDataType.UINT16_T, new UnsignedInteger16(updateEnabledDefault.getValue())));
                        listwhichProps.add("EnabledDefault");
                    }

                    if (null != updateAddress) {
                        listProps.add(new CIMProperty("BindToAddress",
                                CIMDataType.STRING_T, updateAddress.getHostName()));
                        listwhichProps.add("BindToAddress");
                    }

                    if (false == listProps.isEmpty()) {
                        CIMInstance shadowInstance = deriveInstance(protocolEndpoint, listProps
                                .toArray(new CIMProperty[listProps.size()]));

                        try {
                            mInternalProvider.modifyInstance(shadowInstance,
                                    listwhichProps.toArray(new String[listwhichProps.size()]));
                        } catch (WBEMException we) {
                            mLogger
                                    .log(
                                            Level.WARNING,
                                            "Could not modify instance of TCPProtocolEndpoint, {0}, with values from tcppe.properties file: {1}",
                                            new Object[] { endpointPath, we.getMessage() });
                        }
                    }

                    if (enabled) {
                        endpoint.startEndpoint();
                    }
                    // Add the endpoint to the protocol.
                    protocol.addEndpoint(endpoint);

                } catch (Exception e) {
                    Object[] args = { protocolEndpoint.getObjectPath(),
                            e.getMessage() };
                    mLogger
                            .log(Level.SEVERE,
                                    "Could not initialize Protocol Endpoint {0}.\n{1}",
                                    args);
                }
            }
            endpointIterator.close();
            /*
             * Start endpoints for the properties file entries of this protocol
             * that no repository instance matched and that give a port.
             */
             Enumeration<PropFileInfo> e = mPropInfoMap.elements();
             while(e.hasMoreElements())
             {
                PropFileInfo propInfo = e.nextElement();
                 
                if(!propInfo.getProtocol().equals(protocol.getProtocolName()))
                {
                    continue;
                }
                
                 if(!propInfo.exists() && -1 != propInfo.getPort())
                 {
                      protocol.startEndpoint(propInfo.getPort(), propInfo.getProtocolIFType().getName(), propInfo.getIPAddress());
                 }
             } 

        } catch (WBEMException e) {
            Object[] args = { protocolServicePath, e.getMessage() };
            mLogger
                    .log(
                            Level.SEVERE,
                            "Caught exception trying to get supported protocols:{0}",
                            args);
        }
    }

    /**
     * create the key prefix to access information 
     * from the tcppe.properties file.  the prefix is
     * protocol_in_lowercase.protocolifttype_in_lowercase.
     * @param protocolName name of protocol
     * @param protocolIFTypeName name of protocol interface being used
     * @return  key prefix for the given
     * protocolName and protocolIFTypeNAme
     */
    private String createPropFileKey(String protocolName, String protocolIFTypeName)
    {
        return protocolName.toLowerCase() +
                    '.' +
                    protocolIFTypeName.toLowerCase() +
                    '.';
    }
    /**
     * Find all instances of CIM_TCPProtocolEndpoint registered under the
     * protocol/protocolservice at the specified object path.
     * 
     * @param protocolServicePath
     *            CIMObjectPath of the CIM_ProtocolService instance the
     *            protocol/protocolservice is registered under.
     * 
     * @return a closeable iterator containing CIMInstance objects representing
     *         all the CIM_TCPProtocolEndpoint instances registered under the
     *         protocol/protocolservice at the specified object path in the
     *         repository
     * 
     * @throws WBEMException
     *             if there is an error reading from the repository
     */
    private CloseableIterator<CIMInstance> getAssociatedTCPProtocolInstances(
            final CIMObjectPath protocolServicePath) throws WBEMException {
        /*
         * Get the TCPProtocolEndpoint classes registered under this
         * protocolservice.
         */

        final CloseableIterator<CIMClass> endpointClasses = mInternalProvider
                .associatorClasses(protocolServicePath,
                        "CIM_ServiceAccessBySAP",
                        "CIM_TCPProtocolEndpoint",
                        "Antecedent",
                        "Dependent", false);

        /*
         * Get all the instances of CIM_TCPProtocolEndpoint registered under
         * this protocolservice
         */
        final CloseableIterator<CIMInstance> endpointInstances;

        if (endpointClasses.hasNext()) {
            final CIMClass endpointClass = endpointClasses.next();
            final CIMObjectPath endpointClassPath = new CIMObjectPath(
                    null, null, null, protocolServicePath.getNamespace(), endpointClass
                            .getName(), null);
            endpointInstances = mInternalProvider.enumerateInstances(
                    endpointClassPath, null,
                    null, null, false /* !deep */);
        } else {
            endpointInstances = new CloseableAddableIterator<CIMInstance>(
                    Collections.<CIMInstance> emptyList());
        }
        endpointClasses.close();

        // return a list of endpoints
        return endpointInstances;
    }

    /**
     * Get the ProtocolService instances from the repository to configure the
     * server
     * 
     * @return a list of protocols supported by the server
     * 
     */
    @Override
    public Protocol[] getSupportedProtocols() {
        final ArrayList<JServerProtocol> protocolList = new ArrayList<JServerProtocol>();

        // Initialize each supported protocol
        for (Enumeration<String> e = ProtocolServiceFactory.getProtocolList(); e
                .hasMoreElements();) {
            final String protocolName = e.nextElement();

            try {
                final CIMObjectPath protocolServicePath = ProtocolServiceProvider
                        .generateProtocolServiceObjectPath(new CIMObjectPath(
                                null, null, null, JServerProperties
                                        .getInteropNamespace(), "", null), // must pass a non-null string
                        protocolName);

                final ClientProtocolAdapter handler = ProtocolServiceFactory
                        .getProtocolAdapter(protocolName);
                handler.initialize(mServer);

                // Create the protocol
                final JServerProtocol protocol = new JServerProtocol(
                        protocolName, true, mHandle, mServer, handler);

                // For each supported protocol, add the protocol endpoints as
                // defined in the repository.
                addProtocolEndpoints(handler, protocol, protocolServicePath);

                protocolList.add(protocol);
            } catch (WBEMException e2) {
                Object[] args = { protocolName, e2.getMessage() };
                mLogger
                        .log(
                                Level.SEVERE,
                                "Could not initialize ProtocolService {0} because there was an error getting the associated protocolEndpoints: {1}",
                                args);
            }
        }
        return protocolList.toArray(new JServerProtocol[protocolList.size()]);
    }

    /**
     * load the port configuration file, then rename it to the first unused
     * backup name
     * 
     * @return valid or null Properties object
     */
    private Properties loadPropertiesFile() {
        FileInputStream fis = null;
        Properties tcpProperties = null;
        String fileName = JServerProperties.getPropertiesDirectory()
                + File.separator + "tcppe.properties";

        try {
            fis = new FileInputStream(fileName);

            tcpProperties = new Properties();
            tcpProperties.load(fis);
        } catch (Exception e) {
            tcpProperties = null;
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        File configfile = null;

        if (null != tcpProperties) {
            configfile = new File(fileName);

            File tempFile = null;

            try {
                // find the first unused backup file name, up to 1000 of them
                for (int i = 0; i < 1000; i++) {
                    String newFileName = new StringBuffer(fileName).append('.')
                            .append(i).toString();
                    tempFile = new File(newFileName);
                    if (false == tempFile.exists()) {
                        break;
                    } else {
                        tempFile = null;
                    }
                }

                if (null != tempFile) {
                    configfile.renameTo(tempFile);
                } else {
                    Object[] args = { fileName };

                    mLogger
                            .log(Level.WARNING,
                                    "Could not rename TCPProtocolProperties file: {0}",
                                    args);
                }
            } catch (Throwable t) {
                final String tempPath = (null != tempFile) ? tempFile
                        .getAbsolutePath() : "null";

                Object[] args = { fileName, tempPath, t.toString() };
                mLogger
                        .log(
                                Level.WARNING,
                                "Caught exception trying to rename TCPProtocolProperties file {0} to {1}\n{2} ",
                                args);
            }
        }
        return tcpProperties;
    }

    /**
     * Process the tcppe.properties file, storing the information in it in a
     * map. The map information will be used to modify entries in the TCPPE
     * table, either to disable entries, or modify the BindToAddress property of
     * an endpoint.
     * 
     */
    private void processPropFile() {

        final Properties tcpProperties = loadPropertiesFile();

        if (null != tcpProperties) {
            /*
             * For each protocol and ProtocolIFType the file may hold three
             * entries: portnumber is the port the endpoint must use,
             * ipaddress is the local address to bind the endpoint to, and
             * exclusive disables the other endpoints of that type.
             */

            for (Enumeration<String> e = ProtocolServiceFactory.getProtocolList(); e
                    .hasMoreElements();) {
                final String protocolPropString = e.nextElement();

                for (ProtocolIFType iIFType : ProtocolIFType
                        .values()) {

                    // n. is the first part of all the keys we look for
                    // in the properties file.
                    final String searchString = createPropFileKey(protocolPropString, iIFType.getName());

                    // build the search key, and look for it in the file
                    StringBuffer sbPort = new StringBuffer(searchString);
                    StringBuffer sbIP = new StringBuffer(searchString);
                    StringBuffer sbExclusive = new StringBuffer(searchString);

                    sbPort.append("PortNumber".toLowerCase());
                    
                    sbIP.append(IPADDRESS);
                    sbExclusive.append(EXCLUSIVE);


                    final String propFilePort = tcpProperties
                            .getProperty(sbPort.toString());

                    String propFileIP = tcpProperties
                            .getProperty(sbIP.toString());

                    final String propFileExclusive = tcpProperties
                            .getProperty(sbExclusive.toString());
                    int port = -1;

                    if (null != propFilePort) {
                        try {
                            port = Integer.parseInt(propFilePort);
                        } catch (NumberFormatException nfe) {
                            Object[] errorArgs = { sbPort.toString(),
                                    propFilePort };
                            mLogger
                                    .log(
                                            Level.SEVERE,
                                            "Error reading values from TCPProtocolEndpoint properties file. The value of {0} was {1} but that is not a valid Integer value",
                                            errorArgs);
                            port = -1;

                            // don't continue with the ip address before there's
                            // a valid port
                            // number
                            propFileIP = null;

                        }
                    }

                    InetAddress propFileIPAddress = null;

                    if (null != propFileIP) {
                        try {
                            propFileIPAddress = InetAddress.getByName(propFileIP);
                        } catch (UnknownHostException ue) {
                            Object[] errorArgs = { sbIP.toString(),
                                    propFileIP };
                            mLogger
                                    .log(
                                            Level.SEVERE,
                                            "Error reading values from TCPProtocolEndpoint properties file. The value of {0} was {1} but there is not an instances of IPProtocolEndpoint with that IPAddress.  Ignoring that value.",
                                            errorArgs);
                        }
                    }

                    if ((-1 != port) || (null != propFileIPAddress)
                            || (null != propFileExclusive)) {
                        // since we have a value for one of these,
                        // we'll examine instances against them
                        PropFileInfo propInfo = new PropFileInfo(
                                protocolPropString, iIFType, port,
                                propFileIPAddress, (null != propFileExclusive));
                        mPropInfoMap.put(searchString, propInfo);
                    }
                }
            }
        }
    }

    /**
     * @see com.ws.wbem.jserver.embed.JWBEMServerProtocolData#setParser(java.lang.String,
     *      com.ws.wbem.jserver.embed.RequestHandler)
     */
    @Override
    public void setParser(final String namespace,
            final RequestHandler overrideParser) {
    }
}
