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
    public static final int CIM_ERR_CLASS_HAS_CHILDREN = 8;
    public static final int CIM_ERR_CLASS_HAS_INSTANCES = 9;
    public static final int CIM_ERR_INVALID_SUPERCLASS = 10;
    public static final int CIM_ERR_ALREADY_EXISTS = 11;
    public static final int CIM_ERR_NO_SUCH_PROPERTY = 12;
    public static final int CIM_ERR_TYPE_MISMATCH = 13;
    public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;
    public static final int CIM_ERR_INVALID_QUERY = 15;
    public static final int CIM_ERR_METHOD_NOT_AVAILABLE = 16;
    public static final int CIM_ERR_METHOD_NOT_FOUND = 17;
    public static final int CIM_ERR_NAMESPACE_NOT_EMPTY = 20;
    public static final int CIM_ERR_INVALID_ENUMERATION_CONTEXT = 21;
    public static final int CIM_ERR_INVALID_OPERATION_TIMEOUT = 22;
    public static final int CIM_ERR_PULL_HAS_BEEN_ABANDONED = 23;
    public static final int CIM_ERR_PULL_CANNOT_BE_ABANDONED = 24;
    public static final int CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED = 25;
    public static final int CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED = 26;
    public static final int CIM_ERR_SERVER_LIMITS_EXCEEDED = 27;
    public static final int CIM_ERR_SERVER_IS_SHUTTING_DOWN = 28;

    private final int mID;
    private final CIMInstance[] mErrors;

    public WBEMException(int id) {
        this(id, null);
    }

    public WBEMException(int id, String msg) {
        this(id, msg, null, null);
    }

    public WBEMException(String msg) {
        this(CIM_ERR_FAILED, msg);
    }

    public WBEMException(int id, String msg, CIMInstance[] errors, Throwable cause) {
        super(msg == null ? "CIM status " + id : msg, cause);
        mID = id;
        mErrors = errors == null ? null : errors.clone();
    }

    public int getID() {
        return mID;
    }

    /** The CIM_Error instances given with the failure, or null. */
    public CIMInstance[] getCIMErrors() {
        return mErrors == null ? null : mErrors.clone();
    }
}
