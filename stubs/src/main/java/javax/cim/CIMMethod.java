// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;

/** A method declared in a class. */
public class CIMMethod<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final CIMQualifier<?>[] NO_QUALIFIERS = {};
    private static final CIMParameter<?>[] NO_PARAMETERS = {};
    private final String mName;
    private final CIMDataType mReturnType;
    private final CIMQualifier<?>[] mQualifiers;
    private final CIMParameter<?>[] mParameters;
    private final boolean mPropagated;
    private final String mOriginClass;

    public CIMMethod(String name, CIMDataType returnType, CIMQualifier<?>[] qualifiers, CIMParameter<?>[] parameters,
            boolean propagated, String originClass) {
        mName = name;
        mReturnType = returnType;
        mQualifiers = Values.copy(qualifiers, NO_QUALIFIERS);
        mParameters = Values.copy(parameters, NO_PARAMETERS);
        mPropagated = propagated;
        mOriginClass = originClass;
    }

    public String getName() { return mName; }
    public CIMDataType getReturnType() { return mReturnType; }
    public CIMQualifier<?>[] getQualifiers() { return mQualifiers.clone(); }
    public CIMParameter<?>[] getParameters() { return mParameters.clone(); }
    public boolean isPropagated() { return mPropagated; }
    public String getOriginClass() { return mOriginClass; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CIMMethod)) {
            return false;
        }
        CIMMethod<?> m = (CIMMethod<?>) o;
        return Values.nameEquals(mName, m.mName) && Values.same(mReturnType, m.mReturnType)
            && Values.sameElements(mQualifiers, m.mQualifiers) && java.util.Arrays.equals(mParameters, m.mParameters)
            && mPropagated == m.mPropagated && Values.nameEquals(mOriginClass, m.mOriginClass);
    }

    @Override
    public int hashCode() {
        return Values.nameHash(mName);
    }
}
