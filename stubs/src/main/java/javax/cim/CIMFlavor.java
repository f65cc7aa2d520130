// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

/** Qualifier flavor bits. */
public final class CIMFlavor {
    public static final int ENABLEOVERRIDE = 1;
    public static final int DISABLEOVERRIDE = 2;
    public static final int TOSUBCLASS = 4;
    public static final int RESTRICTED = 8;
    public static final int TRANSLATE = 16;

    private CIMFlavor() {
    }
}
