// Replacement of the JSR-48 API (javax.wbem), written from its callers in this project.
package javax.wbem;

import javax.cim.CIMObjectPath;

/** Factories of the WBEMExceptions the server throws: the CIM status code and "operation path: what (extra)". */
public final class WBEMOperationErrors {
    private WBEMOperationErrors() {
    }

    private static WBEMException error(int code, WBEMOperation op, CIMObjectPath path, String what, String extra,
            Throwable cause) {
        String where = ((op == null ? "" : op.getName()) + " " + (path == null ? "" : path)).trim();
        String msg = (where.isEmpty() ? "" : where + ": ") + what + (extra == null ? "" : " (" + extra + ")");
        return new WBEMException(code, msg, null, cause);
    }

    public static WBEMException getAccessDeniedException() {
        return error(WBEMException.CIM_ERR_ACCESS_DENIED, null, null, "access denied", null, null);
    }

    public static WBEMException getClassHasInstancesException(CIMObjectPath path, WBEMOperation op, String extra) {
        return error(WBEMException.CIM_ERR_CLASS_HAS_INSTANCES, op, path, "class has instances", extra, null);
    }

    public static WBEMException getClassHasSubClassesException(CIMObjectPath path, WBEMOperation op, String extra) {
        return error(WBEMException.CIM_ERR_CLASS_HAS_CHILDREN, op, path, "class has subclasses", extra, null);
    }

    public static WBEMException getClassNotFoundException(CIMObjectPath path, WBEMOperation op, String extra) {
        return error(WBEMException.CIM_ERR_INVALID_CLASS, op, path, "class not found", extra, null);
    }

    public static WBEMException getContinuationOnErrorNotSupportedException(CIMObjectPath path, WBEMOperation op,
            String extra) {
        return error(WBEMException.CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED, op, path,
            "continuation on error not supported", extra, null);
    }

    public static WBEMException getInstanceNotFoundException(CIMObjectPath path, WBEMOperation op, String extra) {
        return error(WBEMException.CIM_ERR_NOT_FOUND, op, path, "instance not found", extra, null);
    }

    public static WBEMException getInvalidQueryException(CIMObjectPath path, String language, String query,
            WBEMOperation op, String extra) {
        return error(WBEMException.CIM_ERR_INVALID_QUERY, op, path, "invalid " + language + " query: " + query, extra,
            null);
    }

    public static WBEMException getInvalidTimeoutException(CIMObjectPath path, long timeout, WBEMOperation op,
            String extra) {
        return error(WBEMException.CIM_ERR_INVALID_OPERATION_TIMEOUT, op, path, "invalid timeout " + timeout, extra,
            null);
    }

    public static WBEMException getMethodNotSupportedException(CIMObjectPath path, String method, WBEMOperation op) {
        return error(WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE, op, path, "method not supported: " + method, null,
            null);
    }

    public static WBEMException getNoSuchMethodException(CIMObjectPath path, String method, WBEMOperation op) {
        return error(WBEMException.CIM_ERR_METHOD_NOT_FOUND, op, path, "no such method: " + method, null, null);
    }

    public static WBEMException getOperationNotSupportedByProviderException(CIMObjectPath path, WBEMOperation op,
            String extra) {
        return error(WBEMException.CIM_ERR_NOT_SUPPORTED, op, path, "operation not supported by the provider", extra,
            null);
    }

    public static WBEMException getOperationNotSupportedByWBEMServerException(CIMObjectPath path, WBEMOperation op,
            String extra) {
        return error(WBEMException.CIM_ERR_NOT_SUPPORTED, op, path, "operation not supported by the server", extra,
            null);
    }

    public static WBEMException getOtherFailureException(CIMObjectPath path, Throwable cause, WBEMOperation op,
            String extra) {
        return error(WBEMException.CIM_ERR_FAILED, op, path, String.valueOf(cause), extra, cause);
    }

    public static WBEMException getOtherFailureException(CIMObjectPath path, String message, WBEMOperation op,
            String extra) {
        return error(WBEMException.CIM_ERR_FAILED, op, path, message, extra, null);
    }

    public static WBEMException getUnknownQueryLanguageException(CIMObjectPath path, String language, String extra,
            WBEMOperation op) {
        return error(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, op, path,
            "query language not supported: " + language, extra, null);
    }

    public static WBEMException getWBEMServerExceedsLimitsException(CIMObjectPath path, WBEMOperation op,
            String extra) {
        return error(WBEMException.CIM_ERR_SERVER_LIMITS_EXCEEDED, op, path, "server limits exceeded", extra, null);
    }
}
