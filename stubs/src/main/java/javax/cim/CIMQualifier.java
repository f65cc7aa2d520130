// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;

/** A qualifier on a class, property, method or parameter. */
public class CIMQualifier<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mName;
    private final CIMDataType mType;
    private final E mValue;
    private final int mFlavor;
    private final boolean mPropagated;

    public CIMQualifier(String name, CIMDataType type, E value, int flavor) {
        this(name, type, value, flavor, false);
    }

    public CIMQualifier(String name, CIMDataType type, E value, int flavor, boolean propagated) {
        mName = name;
        mType = type;
        mValue = value;
        mFlavor = flavor;
        mPropagated = propagated;
    }

    public String getName() { return mName; }
    public CIMDataType getDataType() { return mType; }
    public E getValue() { return mValue; }
    public int getFlavor() { return mFlavor; }
    public boolean isPropagated() { return mPropagated; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CIMQualifier)) {
            return false;
        }
        CIMQualifier<?> q = (CIMQualifier<?>) o;
        return Values.nameEquals(mName, q.mName) && Values.same(mType, q.mType) && Values.same(mValue, q.mValue)
            && mFlavor == q.mFlavor && mPropagated == q.mPropagated;
    }

    @Override
    public int hashCode() {
        return Values.nameHash(mName) * 31 + Values.hash(mValue);
    }
}
