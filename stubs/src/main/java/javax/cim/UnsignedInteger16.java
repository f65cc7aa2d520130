// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

/** CIM uint16: an unsigned 16-bit integer value. */
public final class UnsignedInteger16 extends Number {
    private static final long serialVersionUID = 1L;
    private final int mValue;

    public UnsignedInteger16(int value) {
        if (value < 0 || value > 65535) {
            // Out-of-range values throw a plain IllegalArgumentException in this stub, whereas
            // JSR-48 declares NumberFormatException, so a caller that catches only
            // NumberFormatException does not catch it.
            throw new IllegalArgumentException("uint16 out of range: " + value);
        }
        mValue = value;
    }

    public UnsignedInteger16(String value) {
        this(Integer.parseInt(value.trim()));
    }

    @Override public int intValue() { return mValue; }
    @Override public long longValue() { return mValue; }
    @Override public float floatValue() { return mValue; }
    @Override public double doubleValue() { return mValue; }
    @Override public boolean equals(Object o) { return o instanceof UnsignedInteger16 && ((UnsignedInteger16) o).mValue == mValue; }
    @Override public int hashCode() { return Integer.hashCode(mValue); }
    @Override public String toString() { return String.valueOf(mValue); }
}
