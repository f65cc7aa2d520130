// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;

/** A CIM data type: an intrinsic type or an array of one, or a reference to a class. */
public final class CIMDataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int UINT8 = 1;
    public static final int SINT8 = 2;
    public static final int UINT16 = 3;
    public static final int SINT16 = 4;
    public static final int UINT32 = 5;
    public static final int SINT32 = 6;
    public static final int UINT64 = 7;
    public static final int SINT64 = 8;
    public static final int STRING = 9;
    public static final int BOOLEAN = 10;
    public static final int REAL32 = 11;
    public static final int REAL64 = 12;
    public static final int DATETIME = 13;
    public static final int CHAR16 = 14;
    public static final int REFERENCE = 15;

    // CIM-XML type names, indexed by type code
    private static final String[] NAMES = { null, "uint8", "sint8", "uint16", "sint16", "uint32", "sint32",
        "uint64", "sint64", "string", "boolean", "real32", "real64", "datetime", "char16", "reference" };

    public static final CIMDataType UINT8_T = new CIMDataType(UINT8, false);
    public static final CIMDataType SINT8_T = new CIMDataType(SINT8, false);
    public static final CIMDataType UINT16_T = new CIMDataType(UINT16, false);
    public static final CIMDataType SINT16_T = new CIMDataType(SINT16, false);
    public static final CIMDataType UINT32_T = new CIMDataType(UINT32, false);
    public static final CIMDataType SINT32_T = new CIMDataType(SINT32, false);
    public static final CIMDataType UINT64_T = new CIMDataType(UINT64, false);
    public static final CIMDataType SINT64_T = new CIMDataType(SINT64, false);
    public static final CIMDataType STRING_T = new CIMDataType(STRING, false);
    public static final CIMDataType BOOLEAN_T = new CIMDataType(BOOLEAN, false);
    public static final CIMDataType REAL32_T = new CIMDataType(REAL32, false);
    public static final CIMDataType REAL64_T = new CIMDataType(REAL64, false);
    public static final CIMDataType DATETIME_T = new CIMDataType(DATETIME, false);
    public static final CIMDataType CHAR16_T = new CIMDataType(CHAR16, false);

    public static final CIMDataType UINT8_ARRAY_T = new CIMDataType(UINT8, true);
    public static final CIMDataType SINT8_ARRAY_T = new CIMDataType(SINT8, true);
    public static final CIMDataType UINT16_ARRAY_T = new CIMDataType(UINT16, true);
    public static final CIMDataType SINT16_ARRAY_T = new CIMDataType(SINT16, true);
    public static final CIMDataType UINT32_ARRAY_T = new CIMDataType(UINT32, true);
    public static final CIMDataType SINT32_ARRAY_T = new CIMDataType(SINT32, true);
    public static final CIMDataType UINT64_ARRAY_T = new CIMDataType(UINT64, true);
    public static final CIMDataType SINT64_ARRAY_T = new CIMDataType(SINT64, true);
    public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, true);
    public static final CIMDataType BOOLEAN_ARRAY_T = new CIMDataType(BOOLEAN, true);
    public static final CIMDataType REAL32_ARRAY_T = new CIMDataType(REAL32, true);
    public static final CIMDataType REAL64_ARRAY_T = new CIMDataType(REAL64, true);
    public static final CIMDataType DATETIME_ARRAY_T = new CIMDataType(DATETIME, true);
    public static final CIMDataType CHAR16_ARRAY_T = new CIMDataType(CHAR16, true);

    private final int mType;
    private final boolean mArray;
    private final String mRefClassName;

    private CIMDataType(int type, boolean array) {
        mType = type;
        mArray = array;
        mRefClassName = null;
    }

    /** A reference to the named class. */
    public CIMDataType(String refClassName) {
        mType = REFERENCE;
        mArray = false;
        mRefClassName = refClassName;
    }

    public int getType() {
        return mType;
    }

    public boolean isArray() {
        return mArray;
    }

    public String getRefClassName() {
        return mRefClassName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CIMDataType)) {
            return false;
        }
        CIMDataType t = (CIMDataType) o;
        // This stub keeps no array size, so two arrays of the same element type always compare
        // equal here, while the JSR-48 class also records an array size (getSize) alongside the
        // type and reference class name.
        return t.mType == mType && t.mArray == mArray && Values.nameEquals(t.mRefClassName, mRefClassName);
    }

    @Override
    public int hashCode() {
        return mType * 2 + (mArray ? 1 : 0) + 31 * Values.nameHash(mRefClassName);
    }

    /** The CIM-XML type name (arrays too: "uint16" for uint16[]). */
    @Override
    public String toString() {
        return NAMES[mType];
    }
}
