// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

/** CIM uint8: an unsigned 8-bit integer value. */
public final class UnsignedInteger8 extends Number {
    private static final long serialVersionUID = 1L;
    private final short mValue;

    public UnsignedInteger8(short value) {
        if (value < 0 || value > 255) {
            // This stub throws IllegalArgumentException where JSR-48 declares
            // NumberFormatException for an out-of-range value.
            throw new IllegalArgumentException("uint8 out of range: " + value);
        }
        mValue = value;
    }

    public UnsignedInteger8(String value) {
        this(Short.parseShort(value.trim()));
    }

    @Override public int intValue() { return (int) mValue; }
    @Override public long longValue() { return mValue; }
    @Override public float floatValue() { return mValue; }
    @Override public double doubleValue() { return mValue; }
    @Override public boolean equals(Object o) { return o instanceof UnsignedInteger8 && ((UnsignedInteger8) o).mValue == mValue; }
    @Override public int hashCode() { return Short.hashCode(mValue); }
    @Override public String toString() { return String.valueOf(mValue); }
}
