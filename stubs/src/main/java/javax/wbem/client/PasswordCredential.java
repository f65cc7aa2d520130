// Replacement of the JSR-48 API (javax.wbem.client), written from its callers in this project.
package javax.wbem.client;

/** The password of a request's user. */
public class PasswordCredential {
    private final char[] mPassword;

    public PasswordCredential(String password) {
        mPassword = password.toCharArray();
    }

    public char[] getUserPassword() {
        return mPassword.clone();
    }
}
