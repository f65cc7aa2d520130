// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

/** CIM uint32: an unsigned 32-bit integer value. */
public final class UnsignedInteger32 extends Number {
    private static final long serialVersionUID = 1L;
    private final long mValue;

    public UnsignedInteger32(long value) {
        if (value < 0 || value > 4294967295L) {
            // This stub throws IllegalArgumentException where JSR-48 declares
            // NumberFormatException, so a catch of NumberFormatException alone misses an
            // out-of-range value.
            throw new IllegalArgumentException("uint32 out of range: " + value);
        }
        mValue = value;
    }

    public UnsignedInteger32(String value) {
        this(Long.parseLong(value.trim()));
    }

    @Override public int intValue() { return (int) mValue; }
    @Override public long longValue() { return mValue; }
    @Override public float floatValue() { return mValue; }
    @Override public double doubleValue() { return mValue; }
    @Override public boolean equals(Object o) { return o instanceof UnsignedInteger32 && ((UnsignedInteger32) o).mValue == mValue; }
    @Override public int hashCode() { return Long.hashCode(mValue); }
    @Override public String toString() { return String.valueOf(mValue); }
}
