package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.services.ProtocolServiceService;
import com.ws.wbem.query.fql.FQLParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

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
 * Provider of CIM_TCPProtocolEndpoint: the server's running endpoints, through
 * ProtocolServiceService. Its static helpers build the endpoint instances.
 */
public class TCPProtocolEndpointProvider extends BaseInstanceProvider {

    private static final String CLASS_NAME = "CIM_TCPProtocolEndpoint";

    /**
     * SystemCreationClassName of the server's services and endpoints
     */
    private static final String SYSTEM_CLASS_NAME = "CIM_ComputerSystem";

    /**
     * @param protocolName
     *            name of the protocol
     * @param protocolIFTypeName
     *            the ProtocolIFType name (the scheme) of the endpoint
     * @return a new, unique endpoint Name: protocol:scheme:unique id
     */
    public static String generateNameValue(String protocolName, String protocolIFTypeName) {
        return protocolName + ':' + protocolIFTypeName + ':' + UUID.randomUUID();
    }

    /**
     * @param path
     *            gives the namespace (and scheme, host, port) of the result
     * @param protocolName
     *            name of the protocol of the endpoint
     * @param endpointName
     *            Name of the endpoint
     * @return the path of the endpoint: Name is its key
     */
    public static CIMObjectPath generateTCPProtocolEndpointObjectPath(CIMObjectPath path, String protocolName,
            String endpointName) {
        return new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), path.getNamespace(), CLASS_NAME,
                new CIMProperty[] { new CIMProperty<String>("Name", CIMDataType.STRING_T, endpointName, true) });
    }

    /**
     * @return the key and the properties that name the class and the system
     *         of a service or endpoint of this host
     * @throws WBEMException
     *             if the host name cannot be found
     */
    static List<CIMProperty<?>> generateNameProperties(CIMObjectPath path, String className) throws WBEMException {
        final List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>(Arrays.asList(path.getKeys()));
        properties.add(new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, className));
        properties.add(new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, SYSTEM_CLASS_NAME));
        properties.add(new CIMProperty<String>("SystemName", CIMDataType.STRING_T, WSBaseProvider.getHostName()));
        return properties;
    }

    /**
     * @return the instance of the endpoint in the given state
     * @throws WBEMException
     *             on errors
     */
    public static CIMInstance generateTCPProtocolEndpointInstance(CIMObjectPath path, Protocol protocol,
            EndPoint endpoint, EnabledState enabledState) throws WBEMException {
        final CIMObjectPath op = generateTCPProtocolEndpointObjectPath(path, protocol.getProtocolName(),
                endpoint.getName());
        final ProtocolIFType protocolIFType = ProtocolIFType.getProtocolIFType(endpoint.getScheme());
        final InetAddress address = endpoint.getBoundToAddress();

        final List<CIMProperty<?>> properties = generateNameProperties(op, CLASS_NAME);
        properties.add(new CIMProperty<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T,
                new UnsignedInteger32(endpoint.getPort())));
        properties.add(new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T,
                (null != protocolIFType) ? new UnsignedInteger16(protocolIFType.getValue()) : null));
        properties.add(new CIMProperty<String>("BindToAddress", CIMDataType.STRING_T,
                (null != address) ? address.getHostAddress() : null));
        properties.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T,
                new UnsignedInteger16(EnabledDefault.getEnabledDefault(endpoint.getEnabledDefault()).getValue())));
        properties.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
                new UnsignedInteger16(enabledState.getValue())));
        return new CIMInstance(op, properties.toArray(new CIMProperty<?>[properties.size()]));
    }

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
        mClassName = CLASS_NAME;
    }

    /**
     * The endpoints of every protocol that meet the DMTF:FQL filter query.
     */
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        final ProtocolServiceService service = ProtocolServiceService.getService();
        final FQLParser predicate = FQLParser.getFilter(classPath, filterQueryLanguage, filterQuery,
                WBEMOperation.ENUMERATEINSTANCES);
        final List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (String protocol : service.mProtocolMap.keySet()) {
            final CloseableIterator<CIMInstance> instances = service.getProtocolEndpointInstances(classPath,
                    protocol, predicate, propertyList);
            while (instances.hasNext()) {
                result.add(instances.next());
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
        return ProtocolServiceService.getService().getTCPProtocolEndpointInstance(path).filterProperties(
                propertyList);
    }

    @Override
    public void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
        ProtocolServiceService.getService().modifyTCPProtocolEndpoint(instance, propertyList);
    }

    /**
     * Removes the endpoint and closes its port.
     */
    @Override
    public void deleteInstance(CIMObjectPath path) throws WBEMException {
        ProtocolServiceService.getService().removeTCPProtocolEndpoint(path);
    }

    /**
     * Opens a new endpoint of the protocol that the first part of Name gives,
     * on the instance's PortNumber, with its ProtocolIFType as the scheme.
     * 
     * @return the path of the new endpoint, whose Name the server generates
     */
    @Override
    public CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
        final CIMObjectPath path = instance.getObjectPath();
        final String name = (String) instance.getPropertyValue("Name");
        final UnsignedInteger32 port = (UnsignedInteger32) instance.getPropertyValue("PortNumber");
        final UnsignedInteger16 ifType = (UnsignedInteger16) instance.getPropertyValue("ProtocolIFType");
        final ProtocolIFType protocolIFType = (null != ifType) ? ProtocolIFType.getProtocolIFType(ifType.intValue())
                : null;
        if (null == name || null == port || null == protocolIFType) {
            throw WBEMOperationErrors.getOtherFailureException(path,
                    "Name, PortNumber and a supported ProtocolIFType are required", WBEMOperation.CREATEINSTANCE,
                    mClassName);
        }
        final String address = (String) instance.getPropertyValue("BindToAddress");
        final UnsignedInteger16 enabledDefault = (UnsignedInteger16) instance.getPropertyValue("EnabledDefault");
        final UnsignedInteger16 enabledState = (UnsignedInteger16) instance.getPropertyValue("EnabledState");
        final InetAddress bindTo;
        try {
            bindTo = (null != address) ? InetAddress.getByName(address) : null;
        } catch (UnknownHostException e) {
            throw WBEMOperationErrors.getOtherFailureException(path, e, WBEMOperation.CREATEINSTANCE, mClassName);
        }
        return ProtocolServiceService.getService().createTCPProtocolEndpoint(path, name.split(":")[0],
                port.intValue(), protocolIFType.getName(), bindTo,
                (null != enabledDefault) ? EnabledDefault.getEnabledDefault(enabledDefault.intValue()) : null,
                EnabledState.getEnabledState(null == enabledState
                        || EnabledState.Disabled.getValue() != enabledState.intValue())).getObjectPath();
    }
}
