// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;

/** A property (name, type, value) of an instance, or a key of a path. */
public class CIMProperty<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mName;
    private final CIMDataType mType;
    private final E mValue;
    private final boolean mKey;
    private final boolean mPropagated;
    private final String mOriginClass;

    public CIMProperty(String name, CIMDataType type, E value) {
        this(name, type, value, false, false, null);
    }

    public CIMProperty(String name, CIMDataType type, E value, boolean key) {
        this(name, type, value, key, false, null);
    }

    public CIMProperty(String name, CIMDataType type, E value, boolean key, boolean propagated, String originClass) {
        mName = name;
        mType = type;
        mValue = value;
        mKey = key;
        mPropagated = propagated;
        mOriginClass = originClass;
    }

    public String getName() { return mName; }
    public CIMDataType getDataType() { return mType; }
    public E getValue() { return mValue; }
    public boolean isKey() { return mKey; }
    public boolean isPropagated() { return mPropagated; }
    public String getOriginClass() { return mOriginClass; }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CIMProperty<?> p = (CIMProperty<?>) o;
        return Values.nameEquals(mName, p.mName) && Values.same(mType, p.mType) && Values.same(mValue, p.mValue)
            && mKey == p.mKey && mPropagated == p.mPropagated && Values.nameEquals(mOriginClass, p.mOriginClass);
    }

    @Override
    public int hashCode() {
        return Values.nameHash(mName) * 31 + Values.hash(mValue);
    }

    @Override
    public String toString() {
        return mName + "=" + Values.format(mValue);
    }
}
