// Replacement of the JSR-48 API (javax.cim), written from its callers in this project: shared private helpers.
package javax.cim;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

/** Helpers of the javax.cim value types: case-insensitive names, values compared by content. */
final class Values {
    private Values() {
    }

    static boolean nameEquals(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    static int nameHash(String name) {
        return name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode();
    }

    /** Equality of values, arrays by content. */
    static boolean same(Object a, Object b) {
        return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
    }

    static int hash(Object value) {
        return Arrays.deepHashCode(new Object[] { value });
    }

    /** Equality of element arrays regardless of order. */
    static boolean sameElements(Object[] a, Object[] b) {
        return a.length == b.length && Arrays.asList(a).containsAll(Arrays.asList(b))
            && Arrays.asList(b).containsAll(Arrays.asList(a));
    }

    static int elementsHash(Object[] elements) {
        int h = 0;
        for (Object e : elements) {
            h += hash(e);
        }
        return h;
    }

    /** The first element whose name matches, case-insensitively, else null. */
    static <T> T find(T[] elements, String name, Function<T, String> nameOf) {
        for (T e : elements) {
            if (nameEquals(nameOf.apply(e), name)) {
                return e;
            }
        }
        return null;
    }

    /** A copy of the array, or the empty array for null. */
    static <T> T[] copy(T[] elements, T[] empty) {
        return elements == null ? empty : elements.clone();
    }

    /** MOF-like text of a value: strings and paths quoted and escaped, arrays in braces. */
    static String format(Object value) {
        if (value instanceof String || value instanceof Character || value instanceof CIMObjectPath) {
            return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (value != null && value.getClass().isArray()) {
            StringBuilder b = new StringBuilder("{");
            for (int i = 0; i < Array.getLength(value); i++) {
                b.append(i == 0 ? "" : ",").append(format(Array.get(value, i)));
            }
            return b.append('}').toString();
        }
        return String.valueOf(value);
    }
}
