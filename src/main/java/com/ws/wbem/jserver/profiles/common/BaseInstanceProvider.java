package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Base of the instance providers of the server's own classes. An operation
 * that a subclass does not override is not supported, except execQuery,
 * which evaluates the query over the subclass's enumerateInstances.
 */
public class BaseInstanceProvider extends WSBaseProvider implements PullInstanceProvider {

    /**
     * name of the class the subclass serves
     */
    protected String mClassName;

    @Override
    public CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
        throw WBEMOperationErrors.getOperationNotSupportedByProviderException(instance.getObjectPath(),
                WBEMOperation.CREATEINSTANCE, mClassName);
    }

    @Override
    public void deleteInstance(CIMObjectPath path) throws WBEMException {
        throw WBEMOperationErrors.getOperationNotSupportedByProviderException(path, WBEMOperation.DELETEINSTANCE,
                mClassName);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
        throw WBEMOperationErrors.getOperationNotSupportedByProviderException(path, WBEMOperation.GETINSTANCE,
                mClassName);
    }

    @Override
    public void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
        throw WBEMOperationErrors.getOperationNotSupportedByProviderException(instance.getObjectPath(),
                WBEMOperation.MODIFYINSTANCE, mClassName);
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        throw WBEMOperationErrors.getOperationNotSupportedByProviderException(classPath,
                WBEMOperation.ENUMERATEINSTANCES, mClassName);
    }

    @Override
    public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out)
            throws WBEMException {
        throw WBEMOperationErrors.getOperationNotSupportedByProviderException(path, WBEMOperation.INVOKEMETHOD,
                methodName);
    }

    /**
     * Evaluates the query over the instances that enumerateInstances returns.
     */
    @Override
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath classPath, String query, String queryLanguage)
            throws WBEMException {
        final WBEMQuery wbemQuery = WBEMQueryLanguageFactory.getQuery(queryLanguage);
        if (!wbemQuery.initialize(query)) {
            throw WBEMOperationErrors.getInvalidQueryException(classPath, queryLanguage, query,
                    WBEMOperation.EXECUTEQUERY, mClassName);
        }
        final List<CIMInstance> result = new ArrayList<CIMInstance>();
        final CloseableIterator<CIMInstance> instances = enumerateInstances(classPath, null, null, null, false);
        try {
            while (instances.hasNext()) {
                final CIMInstance instance = instances.next();
                if (wbemQuery.evaluate(instance)) {
                    result.add(wbemQuery.apply(instance));
                }
            }
            if (null != instances.getWBEMException()) {
                throw instances.getWBEMException();
            }
        } finally {
            instances.close();
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    @Override
    public void close() throws WBEMException {
    }

    /**
     * @return the instance with its path in the namespace (and on the host)
     *         of the request's path
     */
    protected CIMInstance cleanInstance(CIMObjectPath path, CIMInstance instance) {
        final CIMObjectPath op = instance.getObjectPath();
        return instance.deriveInstance(new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(),
                path.getNamespace(), op.getObjectName(), op.getKeys()));
    }

    /**
     * @return the instance with the keys of its path taken from its key
     *         properties
     */
    protected CIMInstance fixInstanceOP(CIMInstance instance) {
        final CIMObjectPath op = instance.getObjectPath();
        return instance.deriveInstance(new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                op.getNamespace(), op.getObjectName(), instance.getKeys()));
    }

    /**
     * Compares the values of two properties.
     * 
     * @param ignoreCase
     *            true to compare string values without regard to case
     */
    protected boolean isPropertyEqual(CIMProperty<?> first, CIMProperty<?> second, boolean ignoreCase) {
        final Object v1 = first.getValue();
        final Object v2 = second.getValue();
        if (ignoreCase && v1 instanceof String && v2 instanceof String) {
            return ((String) v1).equalsIgnoreCase((String) v2);
        }
        return Objects.deepEquals(v1, v2);
    }

    /**
     * @return the names of the non-key properties of the new instance whose
     *         values differ from the old instance, or null when none does
     */
    protected String[] getListofChanges(CIMInstance oldInstance, CIMInstance newInstance) {
        final List<String> changes = new ArrayList<String>();
        for (CIMProperty<?> property : newInstance.getProperties()) {
            final CIMProperty<?> old = oldInstance.getProperty(property.getName());
            if (!property.isKey() && (null == old || !isPropertyEqual(old, property, false))) {
                changes.add(property.getName());
            }
        }
        return changes.isEmpty() ? null : changes.toArray(new String[changes.size()]);
    }
}
