// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

/** A property declared in a class, with its qualifiers; the value is the default. */
public class CIMClassProperty<E> extends CIMProperty<E> {
    private static final long serialVersionUID = 1L;
    private static final CIMQualifier<?>[] NONE = {};
    private final CIMQualifier<?>[] mQualifiers;

    public CIMClassProperty(String name, CIMDataType type, E value, CIMQualifier<?>[] qualifiers, boolean key,
            boolean propagated, String originClass) {
        super(name, type, value, key, propagated, originClass);
        mQualifiers = Values.copy(qualifiers, NONE);
    }

    public CIMQualifier<?>[] getQualifiers() {
        return mQualifiers.clone();
    }

    public CIMQualifier<?> getQualifier(String name) {
        return Values.find(mQualifiers, name, CIMQualifier::getName);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Values.sameElements(mQualifiers, ((CIMClassProperty<?>) o).mQualifiers);
    }
}
