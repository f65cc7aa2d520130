// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;
import java.util.Arrays;

/** A class declaration: its path, superclass, qualifiers, properties and methods. */
public class CIMClass implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final CIMQualifier<?>[] NO_QUALIFIERS = {};
    private static final CIMClassProperty<?>[] NO_PROPERTIES = {};
    private static final CIMMethod<?>[] NO_METHODS = {};
    private final CIMObjectPath mPath;
    private final String mSuperClass;
    private final CIMQualifier<?>[] mQualifiers;
    private final CIMClassProperty<?>[] mProperties;
    private final CIMMethod<?>[] mMethods;

    public CIMClass(CIMObjectPath path, String superClass, CIMQualifier<?>[] qualifiers,
            CIMClassProperty<?>[] properties, CIMMethod<?>[] methods) {
        mPath = path;
        mSuperClass = superClass;
        mQualifiers = Values.copy(qualifiers, NO_QUALIFIERS);
        mProperties = Values.copy(properties, NO_PROPERTIES);
        mMethods = Values.copy(methods, NO_METHODS);
    }

    public String getName() { return mPath.getObjectName(); }
    public CIMObjectPath getObjectPath() { return mPath; }
    public String getSuperClassName() { return mSuperClass; }
    public CIMQualifier<?>[] getQualifiers() { return mQualifiers.clone(); }
    public CIMClassProperty<?>[] getProperties() { return mProperties.clone(); }
    public CIMMethod<?>[] getMethods() { return mMethods.clone(); }

    public Object getQualifierValue(String name) {
        CIMQualifier<?> q = Values.find(mQualifiers, name, CIMQualifier::getName);
        return q == null ? null : q.getValue();
    }

    public CIMClassProperty<?> getProperty(String name) {
        return Values.find(mProperties, name, CIMProperty::getName);
    }

    public CIMMethod<?> getMethod(String name) {
        return Values.find(mMethods, name, CIMMethod::getName);
    }

    public CIMClassProperty<?>[] getKeys() {
        return Arrays.stream(mProperties).filter(CIMProperty::isKey).toArray(CIMClassProperty<?>[]::new);
    }

    public boolean isAssociation() {
        return Boolean.TRUE.equals(getQualifierValue("Association"));
    }

    /** A copy without the propagated properties and methods (localOnly) and without any qualifiers (!includeQualifiers). */
    public CIMClass filterProperties(boolean localOnly, boolean includeQualifiers) {
        return new CIMClass(mPath, mSuperClass, includeQualifiers ? mQualifiers : null,
            Arrays.stream(mProperties).filter(p -> !localOnly || !p.isPropagated())
                .map(p -> includeQualifiers ? p : unqualified(p)).toArray(CIMClassProperty<?>[]::new),
            Arrays.stream(mMethods).filter(m -> !localOnly || !m.isPropagated())
                .map(m -> includeQualifiers ? m : unqualified(m)).toArray(CIMMethod<?>[]::new));
    }

    private static <E> CIMClassProperty<E> unqualified(CIMClassProperty<E> p) {
        return new CIMClassProperty<>(p.getName(), p.getDataType(), p.getValue(), null, p.isKey(), p.isPropagated(),
            p.getOriginClass());
    }

    private static <E> CIMMethod<E> unqualified(CIMMethod<E> m) {
        return new CIMMethod<>(m.getName(), m.getReturnType(), null, Arrays.stream(m.getParameters())
            .map(p -> new CIMParameter<>(p.getName(), p.getDataType(), null)).toArray(CIMParameter<?>[]::new),
            m.isPropagated(), m.getOriginClass());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CIMClass)) {
            return false;
        }
        CIMClass c = (CIMClass) o;
        return Values.same(mPath, c.mPath) && Values.nameEquals(mSuperClass, c.mSuperClass)
            && Values.sameElements(mQualifiers, c.mQualifiers) && Values.sameElements(mProperties, c.mProperties)
            && Values.sameElements(mMethods, c.mMethods);
    }

    @Override
    public int hashCode() {
        return Values.hash(mPath) * 31 + Values.elementsHash(mProperties);
    }

    @Override
    public String toString() {
        return "class " + getName() + (mSuperClass == null ? "" : " : " + mSuperClass) + " " + Arrays.toString(mProperties);
    }
}
