// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.math.BigInteger;

/** CIM uint64: an unsigned 64-bit integer value. */
public final class UnsignedInteger64 extends Number {
    private static final long serialVersionUID = 1L;
    private static final BigInteger MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
    private final BigInteger mValue;

    public UnsignedInteger64(BigInteger value) {
        if (value.signum() < 0 || value.compareTo(MAX) > 0) {
            // This stub throws IllegalArgumentException for a value below zero or above 2^64-1,
            // whereas JSR-48 declares NumberFormatException.
            throw new IllegalArgumentException("uint64 out of range: " + value);
        }
        mValue = value;
    }

    public UnsignedInteger64(String value) {
        this(new BigInteger(value.trim()));
    }

    @Override public int intValue() { return mValue.intValue(); }
    @Override public long longValue() { return mValue.longValue(); }
    @Override public float floatValue() { return mValue.floatValue(); }
    @Override public double doubleValue() { return mValue.doubleValue(); }
    @Override public boolean equals(Object o) { return o instanceof UnsignedInteger64 && ((UnsignedInteger64) o).mValue.equals(mValue); }
    @Override public int hashCode() { return mValue.hashCode(); }
    @Override public String toString() { return mValue.toString(); }
}
