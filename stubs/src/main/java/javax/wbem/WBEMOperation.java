// Replacement of the JSR-48 API (javax.wbem), written from its callers in this project.
package javax.wbem;

/** The CIM operations, named as in DSP0200. */
public enum WBEMOperation {
    ASSOCIATORCLASSES("Associators"),
    ASSOCIATORS("Associators"),
    CLOSEENUMERATION("CloseEnumeration"),
    CREATECLASS("CreateClass"),
    CREATEINSTANCE("CreateInstance"),
    CREATEQUALIFIERTYPE("SetQualifier"),
    DELETECLASS("DeleteClass"),
    DELETEINSTANCE("DeleteInstance"),
    DELETEQUALIFIERTYPE("DeleteQualifier"),
    ENUMERATECLASSES("EnumerateClasses"),
    ENUMERATEINSTANCES("EnumerateInstances"),
    ENUMERATEQUALIFIERTYPES("EnumerateQualifiers"),
    EXECUTEQUERY("ExecQuery"),
    GETCLASS("GetClass"),
    GETINSTANCE("GetInstance"),
    GETQUALIFIERTYPE("GetQualifier"),
    INVOKEMETHOD("InvokeMethod"),
    MODIFYCLASS("ModifyClass"),
    MODIFYINSTANCE("ModifyInstance"),
    MODIFYQUALIFIERTYPE("SetQualifier"),
    OPENASSOCIATORS("OpenAssociatorInstances"),
    OPENENUMERATEINSTANCES("OpenEnumerateInstances"),
    OPENQUERYINSTANCES("OpenQueryInstances"),
    OPENREFERENCES("OpenReferenceInstances"),
    PULLINSTANCES("PullInstances"),
    PULLINSTANCESWITHPATH("PullInstancesWithPath"),
    REFERENCECLASSES("References"),
    REFERENCES("References");

    private final String mName;

    WBEMOperation(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
