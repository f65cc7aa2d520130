// Replacement of the JSR-48 API (javax.wbem), written from its callers in this project.
package javax.wbem;

import javax.cim.CIMInstance;

/** A failed CIM operation, with its CIM status code (DSP0200). */
public class WBEMException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int CIM_ERR_FAILED = 1;
    public static final int CIM_ERR_ACCESS_DENIED = 2;
    public static final int CIM_ERR_INVALID_NAMESPACE = 3;
    public static final int CIM_ERR_INVALID_PARAMETER = 4;
    public static final int CIM_ERR_INVALID_CLASS = 5;
    public static final int CIM_ERR_NOT_FOUND = 6;
    public static final int CIM_ERR_NOT_SUPPORTED = 7;
    /**
     * In this stub, CLASS_HAS_CHILDREN, CLASS_HAS_INSTANCES, METHOD_NOT_AVAILABLE,
     * METHOD_NOT_FOUND and SERVER_LIMITS_EXCEEDED are package-private, unlike JSR-48, where the
     * CIM_ERR constants are public. Status codes such as 12 and 13 have no constant here.
     */
    static final int CIM_ERR_CLASS_HAS_CHILDREN = 8;
    static final int CIM_ERR_CLASS_HAS_INSTANCES = 9;
    public static final int CIM_ERR_INVALID_SUPERCLASS = 10;
    public static final int CIM_ERR_ALREADY_EXISTS = 11;
    public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;
    public static final int CIM_ERR_INVALID_QUERY = 15;
    static final int CIM_ERR_METHOD_NOT_AVAILABLE = 16;
    static final int CIM_ERR_METHOD_NOT_FOUND = 17;
    public static final int CIM_ERR_INVALID_ENUMERATION_CONTEXT = 21;
    public static final int CIM_ERR_INVALID_OPERATION_TIMEOUT = 22;
    public static final int CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED = 25;
    public static final int CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED = 26;
    static final int CIM_ERR_SERVER_LIMITS_EXCEEDED = 27;

    private final int mID;

    public WBEMException(int id) {
        this(id, null);
    }

    public WBEMException(int id, String msg) {
        this(id, msg, null, null);
    }

    /** The CIM_Error instances (errors) are not kept: nothing reads them back. */
    public WBEMException(int id, String msg, CIMInstance[] errors, Throwable cause) {
        super(msg == null ? "CIM status " + id : msg, cause);
        mID = id;
    }

    public int getID() {
        return mID;
    }
}
