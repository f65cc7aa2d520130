// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;

/** A qualifier type declaration; its path holds the namespace and, as object name, the qualifier name. */
public class CIMQualifierType<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CIMObjectPath mPath;
    private final CIMDataType mType;
    private final E mValue;
    private final int mScope;
    private final int mFlavor;

    public CIMQualifierType(CIMObjectPath path, CIMDataType type, E value, int scope, int flavor) {
        mPath = path;
        mType = type;
        mValue = value;
        mScope = scope;
        mFlavor = flavor;
    }

    public String getName() { return mPath.getObjectName(); }
    public CIMObjectPath getObjectPath() { return mPath; }
    public CIMDataType getDataType() { return mType; }
    public E getValue() { return mValue; }
    public int getScope() { return mScope; }
    public int getFlavor() { return mFlavor; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CIMQualifierType)) {
            return false;
        }
        CIMQualifierType<?> q = (CIMQualifierType<?>) o;
        return Values.nameEquals(getName(), q.getName()) && Values.same(mType, q.mType)
            && Values.same(mValue, q.mValue) && mScope == q.mScope && mFlavor == q.mFlavor;
    }

    @Override
    public int hashCode() {
        return Values.nameHash(getName()) * 31 + Values.hash(mValue);
    }
}
