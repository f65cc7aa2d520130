// Replacement of the JSR-48 API (javax.cim), written from its callers in this project.
package javax.cim;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** The path of a class, an instance or a qualifier type: [//host[:port]/]namespace:Class[.Key=value,...]. */
public class CIMObjectPath implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final CIMProperty<?>[] NONE = {};
    // a quoted key value shaped like an instance path is read back as a reference
    private static final Pattern REFERENCE = Pattern.compile(
        "(?s)([A-Za-z][\\w+.-]*:)?(//[^/]+/)?([\\w/.-]*:)?[A-Za-z_]\\w*\\.[A-Za-z_]\\w*=.*");
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    private final String mScheme;
    private final String mHost;
    private final String mPort;
    private final String mNamespace;
    private final String mObjectName;
    private final CIMProperty<?>[] mKeys;

    public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
            CIMProperty<?>[] keys) {
        mScheme = scheme;
        mHost = host;
        mPort = port;
        mNamespace = namespace;
        mObjectName = objectName;
        mKeys = Values.copy(keys, NONE);
    }

    public CIMObjectPath(String objectName, String namespace) {
        this(null, null, null, namespace, objectName, null);
    }

    /** Parses an untyped path; throws IllegalArgumentException when it is malformed. */
    public CIMObjectPath(String untypedPath) {
        String s = untypedPath.trim();
        String scheme = null, host = null, port = null, namespace = null;
        int p = s.indexOf("://");
        if (p > 0 && s.substring(0, p).matches("[A-Za-z][\\w+.-]*")) {
            scheme = s.substring(0, p);
            s = s.substring(p + 1);
        }
        if (s.startsWith("//")) {
            int slash = s.indexOf('/', 2);
            host = slash < 0 ? s.substring(2) : s.substring(2, slash);
            s = slash < 0 ? "" : s.substring(slash + 1);
            int colon = host.lastIndexOf(':');
            if (colon > host.lastIndexOf(']')) {
                port = host.substring(colon + 1);
                host = host.substring(0, colon);
            }
        }
        int eq = s.indexOf('=');
        int colon = s.indexOf(':');
        if (colon >= 0 && (eq < 0 || colon < eq)) {
            namespace = s.substring(0, colon);
            s = s.substring(colon + 1);
        }
        int dot = s.indexOf('.');
        mScheme = scheme;
        mHost = host;
        mPort = port;
        mNamespace = namespace;
        mObjectName = (dot < 0 ? s : s.substring(0, dot)).trim();
        mKeys = dot < 0 ? NONE : parseKeys(s.substring(dot + 1), untypedPath);
        if (!mObjectName.matches("\\w*") || (dot >= 0 && mObjectName.isEmpty())) {
            throw new IllegalArgumentException("Bad class name in path: " + untypedPath);
        }
    }

    private static CIMProperty<?>[] parseKeys(String s, String path) {
        List<CIMProperty<?>> keys = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            int eq = s.indexOf('=', i);
            String name = eq < 0 ? "" : s.substring(i, eq).trim();
            if (!name.matches("\\w+")) {
                throw new IllegalArgumentException("Bad key in path: " + path);
            }
            i = eq + 1;
            while (i < n && s.charAt(i) == ' ') {
                i++;
            }
            if (i < n && s.charAt(i) == '"') {
                StringBuilder v = new StringBuilder();
                for (i++; i < n && s.charAt(i) != '"'; i++) {
                    v.append(s.charAt(i) == '\\' && i + 1 < n ? s.charAt(++i) : s.charAt(i));
                }
                if (i >= n) {
                    throw new IllegalArgumentException("Unterminated string in path: " + path);
                }
                i++;
                keys.add(quotedKey(name, v.toString()));
                while (i < n && s.charAt(i) == ' ') {
                    i++;
                }
            } else {
                int comma = s.indexOf(',', i);
                int end = comma < 0 ? n : comma;
                keys.add(unquotedKey(name, s.substring(i, end).trim(), path));
                i = end;
            }
            if (i < n && s.charAt(i++) != ',') {
                throw new IllegalArgumentException("Bad key separator in path: " + path);
            }
        }
        return keys.toArray(NONE);
    }

    private static CIMProperty<?> quotedKey(String name, String value) {
        if (REFERENCE.matcher(value).matches()) {
            try {
                CIMObjectPath ref = new CIMObjectPath(value);
                return new CIMProperty<>(name, new CIMDataType(ref.getObjectName()), ref, true);
            } catch (IllegalArgumentException e) {
                // not a path after all: a string
            }
        }
        return new CIMProperty<>(name, CIMDataType.STRING_T, value, true);
    }

    private static CIMProperty<?> unquotedKey(String name, String token, String path) {
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return new CIMProperty<>(name, CIMDataType.BOOLEAN_T, Boolean.valueOf(token), true);
        }
        try {
            if (!INTEGER.matcher(token).matches()) {
                return new CIMProperty<>(name, CIMDataType.REAL64_T, Double.valueOf(token), true);
            }
            if (token.startsWith("-")) {
                return new CIMProperty<>(name, CIMDataType.SINT64_T, Long.valueOf(token), true);
            }
            return new CIMProperty<>(name, CIMDataType.UINT64_T, new UnsignedInteger64(token.replace("+", "")), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Bad key value '" + token + "' in path: " + path, e);
        }
    }

    public String getScheme() { return mScheme; }
    public String getHost() { return mHost; }
    public String getPort() { return mPort; }
    public String getNamespace() { return mNamespace; }
    public String getObjectName() { return mObjectName; }
    public CIMProperty<?>[] getKeys() { return mKeys.clone(); }

    public CIMProperty<?> getKey(String name) {
        return Values.find(mKeys, name, CIMProperty::getName);
    }

    public Object getKeyValue(String name) {
        CIMProperty<?> key = getKey(name);
        return key == null ? null : key.getValue();
    }

    /** Key values compare by value: numbers of any type numerically. */
    private static Object keyValue(Object v) {
        return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
    }

    private static String text(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CIMObjectPath)) {
            return false;
        }
        CIMObjectPath p = (CIMObjectPath) o;
        if (!text(mNamespace).equals(text(p.mNamespace)) || !text(mObjectName).equals(text(p.mObjectName))
                || mKeys.length != p.mKeys.length) {
            return false;
        }
        for (CIMProperty<?> key : mKeys) {
            CIMProperty<?> other = p.getKey(key.getName());
            if (other == null || !Values.same(keyValue(key.getValue()), keyValue(other.getValue()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = text(mNamespace).hashCode() * 31 + text(mObjectName).hashCode();
        for (CIMProperty<?> key : mKeys) {
            h += Values.nameHash(key.getName()) ^ Values.hash(keyValue(key.getValue()));
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (mNamespace != null && !mNamespace.isEmpty()) {
            b.append(mNamespace).append(':');
        }
        b.append(mObjectName == null ? "" : mObjectName);
        for (int i = 0; i < mKeys.length; i++) {
            b.append(i == 0 ? '.' : ',').append(mKeys[i].getName()).append('=').append(Values.format(mKeys[i].getValue()));
        }
        return b.toString();
    }
}
