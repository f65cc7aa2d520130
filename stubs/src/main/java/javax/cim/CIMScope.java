// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

/** Qualifier type scope bits. */
public final class CIMScope {
    public static final int CLASS = 1;
    public static final int ASSOCIATION = 2;
    public static final int INDICATION = 4;
    public static final int PROPERTY = 8;
    public static final int REFERENCE = 16;
    public static final int METHOD = 32;
    public static final int PARAMETER = 64;
    public static final int ANY = 127;

    private CIMScope() {
    }
}
