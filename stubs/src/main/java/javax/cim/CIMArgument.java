// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;

/** A named, typed argument of a method call (IN or OUT). */
public class CIMArgument<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mName;
    private final CIMDataType mType;
    private final E mValue;

    public CIMArgument(String name, CIMDataType type, E value) {
        mName = name;
        mType = type;
        mValue = value;
    }

    public String getName() { return mName; }
    public CIMDataType getDataType() { return mType; }
    public E getValue() { return mValue; }

    @Override
    public String toString() {
        return mName + "=" + Values.format(mValue);
    }
}
