// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An instance: its path and its properties. */
public class CIMInstance implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final CIMProperty<?>[] NONE = {};
    private final CIMObjectPath mPath;
    private final CIMProperty<?>[] mProperties;

    public CIMInstance(CIMObjectPath path, CIMProperty<?>[] props) {
        mPath = path;
        mProperties = Values.copy(props, NONE);
    }

    public CIMObjectPath getObjectPath() { return mPath; }
    public String getClassName() { return mPath == null ? null : mPath.getObjectName(); }
    public CIMProperty<?>[] getProperties() { return mProperties.clone(); }
    public int getPropertyCount() { return mProperties.length; }

    public CIMProperty<?> getProperty(String name) {
        return Values.find(mProperties, name, CIMProperty::getName);
    }

    public Object getPropertyValue(String name) {
        CIMProperty<?> p = getProperty(name);
        return p == null ? null : p.getValue();
    }

    /** The properties flagged as keys. */
    public CIMProperty<?>[] getKeys() {
        return Arrays.stream(mProperties).filter(CIMProperty::isKey).toArray(CIMProperty<?>[]::new);
    }

    /** A copy with the given properties replacing those of the same name; new ones are appended. */
    public CIMInstance deriveInstance(CIMProperty<?>[] props) {
        List<CIMProperty<?>> result = new ArrayList<>(Arrays.asList(mProperties));
        for (CIMProperty<?> p : props) {
            int i = 0;
            while (i < result.size() && !Values.nameEquals(result.get(i).getName(), p.getName())) {
                i++;
            }
            if (i < result.size()) {
                result.set(i, p);
            } else {
                result.add(p);
            }
        }
        return new CIMInstance(mPath, result.toArray(NONE));
    }

    public CIMInstance deriveInstance(CIMObjectPath path) {
        return new CIMInstance(path, mProperties);
    }

    /** A copy with only the listed properties (null = all); keys are not forced in. */
    public CIMInstance filterProperties(String[] propertyList) {
        // This stub takes no includeClassOrigin flag, unlike the JSR-48 filterProperties(String[],
        // boolean), which with false drops each kept property's origin class; here a kept property
        // keeps its origin class.
        if (propertyList == null) {
            return this;
        }
        return new CIMInstance(mPath, Arrays.stream(mProperties)
            .filter(p -> Values.find(propertyList, p.getName(), s -> s) != null).toArray(CIMProperty<?>[]::new));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CIMInstance && Values.same(mPath, ((CIMInstance) o).mPath)
            && Values.sameElements(mProperties, ((CIMInstance) o).mProperties);
    }

    @Override
    public int hashCode() {
        return Values.hash(mPath) * 31 + Values.elementsHash(mProperties);
    }

    @Override
    public String toString() {
        return "instance of " + getClassName() + " " + mPath + " " + Arrays.toString(mProperties);
    }
}
