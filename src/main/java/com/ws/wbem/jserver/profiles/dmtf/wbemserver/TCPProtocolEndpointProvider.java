package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;

import java.net.InetAddress;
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
import javax.wbem.WBEMException;

/**
 * Builds the CIM_TCPProtocolEndpoint instances of the server's endpoints.
 */
public class TCPProtocolEndpointProvider {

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
}
