// Replacement of the JSR-48 API (javax.wbem.provider), written from its callers in this project.
package javax.wbem.provider;

import javax.wbem.WBEMException;

/** A provider that the server initializes with a handle back to itself and closes at the end. */
public interface Provider {
    void initialize(ProviderHandle handle) throws WBEMException;

    void close() throws WBEMException;
}
