package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.services.ProtocolServiceService;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider of CIM_ProtocolService: the server's protocols, through
 * ProtocolServiceService. Its static helpers build the protocol service
 * instances; the Name of a protocol service is its protocol's name.
 */
public class ProtocolServiceProvider extends BaseInstanceProvider {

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

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
        mClassName = CLASS_NAME;
    }

    /**
     * The protocol services that meet the DMTF:FQL filter query.
     */
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        final ProtocolServiceService service = ProtocolServiceService.getService();
        final FQLParser predicate = FQLParser.getFilter(classPath, filterQueryLanguage, filterQuery,
                WBEMOperation.ENUMERATEINSTANCES);
        final List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (String protocol : service.mProtocolMap.keySet()) {
            final CloseableIterator<CIMInstance> instances = service.getProtocolServiceInstances(classPath,
                    protocol, predicate, propertyList);
            while (instances.hasNext()) {
                result.add(instances.next());
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
        return ProtocolServiceService.getService().getProtocolServiceInstance(path).filterProperties(propertyList);
    }

    @Override
    public void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
        ProtocolServiceService.getService().modifyProtocolServiceInstance(instance, propertyList);
    }
}
