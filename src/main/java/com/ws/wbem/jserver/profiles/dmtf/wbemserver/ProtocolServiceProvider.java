package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Builds the CIM_ProtocolService instances of the server's protocols. The
 * Name of a protocol service is its protocol's name.
 */
public class ProtocolServiceProvider {

    private static final String CLASS_NAME = "CIM_ProtocolService";

    /**
     * @param path
     *            gives the namespace (and scheme, host, port) of the result
     * @param protocolName
     *            name of the protocol
     * @return the path of the protocol service of the protocol: Name is its
     *         key
     */
    public static CIMObjectPath generateProtocolServiceObjectPath(CIMObjectPath path, String protocolName) {
        return new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), path.getNamespace(), CLASS_NAME,
                new CIMProperty[] { new CIMProperty<String>("Name", CIMDataType.STRING_T, protocolName, true) });
    }

    /**
     * @return the protocol service instance of the protocol in the given state
     * @throws WBEMException
     *             on errors
     */
    public static CIMInstance generateProtocolServiceInstance(CIMObjectPath path, Protocol protocol,
            EnabledState enabledState) throws WBEMException {
        final CIMObjectPath op = generateProtocolServiceObjectPath(path, protocol.getProtocolName());
        final List<CIMProperty<?>> properties = TCPProtocolEndpointProvider.generateNameProperties(op, CLASS_NAME);
        properties.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T,
                new UnsignedInteger16(EnabledDefault.getEnabledDefault(protocol.getEnabledDefault()).getValue())));
        properties.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
                new UnsignedInteger16(enabledState.getValue())));
        return new CIMInstance(op, properties.toArray(new CIMProperty<?>[properties.size()]));
    }
}
