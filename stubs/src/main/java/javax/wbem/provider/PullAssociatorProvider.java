// Replacement of the JSR-48 API (javax.wbem.provider), written from its callers in this project.
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/** A provider of the instances of association classes. */
public interface PullAssociatorProvider extends Provider {
    /** The instances associated with objectPath through assocClassPath, with their paths. */
    CloseableIterator<CIMInstance> associators(CIMObjectPath assocClassPath, CIMObjectPath objectPath,
        String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError) throws WBEMException;

    /** The association instances that refer to objectPath. */
    CloseableIterator<CIMInstance> references(CIMObjectPath assocClassPath, CIMObjectPath objectPath, String role,
        String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
        throws WBEMException;
}
