// Replacement of the JSR-48 API (javax.wbem.provider), written from its callers in this project.
package javax.wbem.provider;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/** What a provider calls to reach the server. */
public interface ProviderHandle {
    /** The instances of the class and its subclasses. */
    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList) throws WBEMException;

    CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
        boolean includeQualifiers) throws WBEMException;

    CloseableIterator<CIMClass> associatorClasses(CIMObjectPath path, String assocClass, String resultClass,
        String role, String resultRole, boolean includeQualifiers) throws WBEMException;

    CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath path, String assocClass, String resultClass,
        String role, String resultRole, String[] propertyList) throws WBEMException;

    CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

    /** A property of the request's context, e.g. "javax.wbem.provider.Principal". */
    String getProperty(String name);
}
