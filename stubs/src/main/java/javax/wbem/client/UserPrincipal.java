// Replacement of the JSR-48 API (javax.wbem.client), written from its callers in this project.
package javax.wbem.client;

import java.security.Principal;

/** The user of a request. */
public class UserPrincipal implements Principal {
    private final String mName;

    public UserPrincipal(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }
}
