/*
 * Checks that each WBEMOperationErrors factory yields a WBEMException carrying the expected CIM
 * status code. It also checks that the failure factory taking a cause builds its message from the
 * operation name, the object path, the cause's text and a trailing extra in parentheses, and that
 * it keeps the cause. The position of the operation argument differs from one factory to the next.
 */
package javax.wbem;

import static org.junit.jupiter.api.Assertions.*;

import javax.cim.CIMObjectPath;
import org.junit.jupiter.api.Test;

class WBEMOperationErrorsTest {

    @Test
    void factoriesCarryTheCimStatusCodes() {
        CIMObjectPath p = new CIMObjectPath("root/interop:CIM_X.Name=\"n\"");
        WBEMOperation op = WBEMOperation.GETINSTANCE;
        WBEMException[] errors = {
            WBEMOperationErrors.getAccessDeniedException(),
            WBEMOperationErrors.getClassHasSubClassesException(p, op, null),
            WBEMOperationErrors.getClassHasInstancesException(p, op, null),
            WBEMOperationErrors.getClassNotFoundException(p, op, null),
            WBEMOperationErrors.getInstanceNotFoundException(p, op, null),
            WBEMOperationErrors.getOperationNotSupportedByProviderException(p, op, null),
            WBEMOperationErrors.getOperationNotSupportedByWBEMServerException(p, op, null),
            WBEMOperationErrors.getUnknownQueryLanguageException(p, "XQL", null, op),
            WBEMOperationErrors.getInvalidQueryException(p, "WQL", "select", op, null),
            WBEMOperationErrors.getMethodNotSupportedException(p, "m", op),
            WBEMOperationErrors.getNoSuchMethodException(p, "m", op),
            WBEMOperationErrors.getInvalidTimeoutException(p, 99, op, null),
            WBEMOperationErrors.getContinuationOnErrorNotSupportedException(p, op, null),
            WBEMOperationErrors.getWBEMServerExceedsLimitsException(p, op, null),
            WBEMOperationErrors.getOtherFailureException(p, "boom", op, null) };
        // The codes pair with the factories above by position; both not-supported factories share
        // 7.
        int[] codes = { 2, 8, 9, 5, 6, 7, 7, 14, 15, 16, 17, 22, 26, 27, 1 };
        for (int i = 0; i < codes.length; i++) {
            // The exception's own message is passed as the failure text, so a mismatch shows which
            // entry failed.
            assertEquals(codes[i], errors[i].getID(), errors[i].getMessage());
        }
    }

    @Test
    void messageNamesOperationPathAndExtraAndKeepsTheCause() {
        java.io.IOException cause = new java.io.IOException("disk");
        // The path is built from the class name first and then the namespace, so it prints as
        // root/interop:CIM_X in the message.
        WBEMException e = WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("CIM_X", "root/interop"),
            cause, WBEMOperation.ENUMERATEINSTANCES, "host1");
        assertEquals(WBEMException.CIM_ERR_FAILED, e.getID());
        assertSame(cause, e.getCause());
        // The expected message is the operation name, a space, the path, a colon and a space, then
        // text containing the cause's message, ending with the extra argument in parentheses.
        assertTrue(e.getMessage().startsWith("EnumerateInstances root/interop:CIM_X: "), e.getMessage());
        assertTrue(e.getMessage().contains("disk") && e.getMessage().endsWith("(host1)"), e.getMessage());
    }
}
