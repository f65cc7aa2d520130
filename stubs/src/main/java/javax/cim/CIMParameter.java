// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;

/** A parameter declared in a method, with its qualifiers (IN, OUT, ...). */
public class CIMParameter<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final CIMQualifier<?>[] NONE = {};
    private final String mName;
    private final CIMDataType mType;
    private final CIMQualifier<?>[] mQualifiers;

    public CIMParameter(String name, CIMDataType type, CIMQualifier<?>[] qualifiers) {
        mName = name;
        mType = type;
        mQualifiers = Values.copy(qualifiers, NONE);
    }

    public String getName() { return mName; }
    public CIMDataType getDataType() { return mType; }
    public CIMQualifier<?>[] getQualifiers() { return mQualifiers.clone(); }

    public CIMQualifier<?> getQualifier(String name) {
        return Values.find(mQualifiers, name, CIMQualifier::getName);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CIMParameter)) {
            return false;
        }
        CIMParameter<?> p = (CIMParameter<?>) o;
        return Values.nameEquals(mName, p.mName) && Values.same(mType, p.mType)
            && Values.sameElements(mQualifiers, p.mQualifiers);
    }

    @Override
    public int hashCode() {
        return Values.nameHash(mName);
    }
}
