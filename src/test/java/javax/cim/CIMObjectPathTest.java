/*
 * Exercises the CIMObjectPath untyped-path constructor together with its equals, hashCode and
 * toString. The first test reads every part of a full path and checks that its string form parses
 * back to an equal path. The others check that malformed strings throw, that equality ignores
 * case, key order, host and numeric type, and that a path nested as a quoted key value is read
 * back as a reference.
 */
package javax.cim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CIMObjectPathTest {

    @Test
    void parsesHostNamespaceQuotedAndUntypedKeys() {
        CIMObjectPath p = new CIMObjectPath(
            "//host:5988/root/interop:CIM_X.Name=\"a,b\\\"c=d\",Port=5988,Neg=-1,Flag=true,Ratio=1.5");
        assertEquals("host", p.getHost());
        assertEquals("5988", p.getPort());
        assertEquals("root/interop", p.getNamespace());
        assertEquals("CIM_X", p.getObjectName());
        // The key is looked up as "name" although the path spells it Name, so key lookup is
        // expected to ignore case.
        assertEquals("a,b\"c=d", p.getKeyValue("name"));
        // Unquoted values are typed by their shape: plain digits give UnsignedInteger64, a leading
        // minus gives Long, true gives Boolean and a decimal point gives Double.
        assertEquals(new UnsignedInteger64("5988"), p.getKeyValue("Port"));
        assertEquals(-1L, p.getKeyValue("Neg"));
        assertEquals(Boolean.TRUE, p.getKeyValue("Flag"));
        assertEquals(1.5, p.getKeyValue("Ratio"));
        assertEquals(p, new CIMObjectPath(p.toString()));
        // The string form keeps the namespace, class and keys but drops the host and port.
        assertEquals("root/interop:CIM_X.Name=\"a,b\\\"c=d\",Port=5988,Neg=-1,Flag=true,Ratio=1.5", p.toString());

        CIMObjectPath noKeys = new CIMObjectPath("root/cimv2:CIM_Y");
        assertEquals("root/cimv2", noKeys.getNamespace());
        assertEquals(0, noKeys.getKeys().length);
        assertNull(noKeys.getKeyValue("Name"));

        // The colon inside the quoted Id comes after the first equals sign, so it is not read as a
        // namespace separator and the namespace stays null.
        CIMObjectPath noNamespace = new CIMObjectPath("CIM_Z.Id=\"x:y\"");
        assertNull(noNamespace.getNamespace());
        assertEquals("x:y", noNamespace.getKeyValue("ID"));
    }

    @Test
    void rejectsMalformedPaths() {
        // The bad paths are an unterminated quote, an unquoted non-number, an empty key name, a
        // semicolon that leaves "1;B=2" as one unparseable value, and a space in the class name.
        for (String bad : new String[] { "C.Name=\"open", "C.Name=abc", "C.=1", "C.A=1;B=2", "ns:C D" }) {
            assertThrows(IllegalArgumentException.class, () -> new CIMObjectPath(bad), bad);
        }
    }

    @Test
    void equalityIgnoresCaseOfNamesKeyOrderHostAndNumericType() {
        CIMObjectPath a = new CIMObjectPath("http", "h1", "5988", "root/interop", "CIM_X", new CIMProperty<?>[] {
            new CIMProperty<>("Name", CIMDataType.STRING_T, "v", true),
            new CIMProperty<>("Port", CIMDataType.UINT16_T, new UnsignedInteger16(5988), true) });
        // This path differs from a in the case of the namespace, class and key names and in key
        // order, and it has no scheme, host or port. Its Port also parses as uint64, where a holds
        // a uint16.
        CIMObjectPath b = new CIMObjectPath("ROOT/Interop:cim_x.port=5988,NAME=\"v\"");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new CIMObjectPath("root/interop:CIM_X.Name=\"V\",Port=5988"));
        assertNotEquals(a, new CIMObjectPath("root/interop:CIM_X.Name=\"v\""));
        // A null namespace and an empty one compare equal.
        assertEquals(new CIMObjectPath("CIM_X", null), new CIMObjectPath("CIM_X", ""));
        // The float 1.1f and the parsed double 1.1 are expected to compare equal by numeric value.
        assertEquals(new CIMObjectPath(null, null, null, null, "CIM_X", new CIMProperty<?>[] {
            new CIMProperty<>("Ratio", CIMDataType.REAL32_T, 1.1f, true) }), new CIMObjectPath("CIM_X.Ratio=1.1"));
    }

    @Test
    void referenceKeysSurviveToStringAndParse() {
        CIMObjectPath ref = new CIMObjectPath("root/interop:CIM_X.Name=\"a\\\"b\"");
        CIMObjectPath assoc = new CIMObjectPath(null, null, null, "root/interop", "CIM_A", new CIMProperty<?>[] {
            new CIMProperty<>("Antecedent", new CIMDataType("CIM_X"), ref, true) });
        // Parsing the string form is expected to give back a CIMObjectPath, not a string, as the
        // Antecedent value.
        CIMObjectPath parsed = new CIMObjectPath(assoc.toString());
        assertEquals(ref, parsed.getKeyValue("Antecedent"));
        assertEquals(assoc, parsed);
    }
}
