// Replacement of the JSR-48 API (javax.wbem.provider), written from its callers in this project.
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/** A provider of the instances (and methods) of its classes. */
public interface PullInstanceProvider extends Provider {
    CIMObjectPath createInstance(CIMInstance instance) throws WBEMException;

    void deleteInstance(CIMObjectPath path) throws WBEMException;

    CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

    void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException;

    /** The instances of exactly that class (the server walks the subclasses itself). */
    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath, String[] propertyList,
        String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException;

    CloseableIterator<CIMInstance> execQuery(CIMObjectPath classPath, String query, String queryLanguage)
        throws WBEMException;

    /** Invokes the method; fills out[i] with the OUT parameters and returns the return value. */
    Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out)
        throws WBEMException;
}
