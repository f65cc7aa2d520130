/*
 * These tests exercise CIMInstance and CIMClass in the javax.cim package. They check property
 * filtering by a name list, deriveInstance replacing properties by name, equality that compares
 * array values by content, and CIMClass filtering that can drop propagated elements and strip
 * qualifiers at every level.
 */
package javax.cim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CIMInstanceTest {

    private static final CIMInstance INST = new CIMInstance(new CIMObjectPath("root/interop:CIM_X.Name=\"n\""),
        new CIMProperty<?>[] { new CIMProperty<>("Name", CIMDataType.STRING_T, "n", true),
            new CIMProperty<>("Port", CIMDataType.UINT16_T, new UnsignedInteger16(5988)),
            new CIMProperty<>("Ciphers", CIMDataType.STRING_ARRAY_T, new String[] { "a" }) });

    @Test
    void filterPropertiesKeepsListedNamesCaseInsensitively() {
        // A null list keeps all three properties, while an empty array keeps none.
        assertEquals(3, INST.filterProperties(null).getPropertyCount());
        // Names match without regard to case, and unknown names are ignored, so only Port is kept.
        CIMInstance f = INST.filterProperties(new String[] { "port", "NoSuch" });
        assertEquals(1, f.getPropertyCount());
        assertEquals(new UnsignedInteger16(5988), f.getPropertyValue("PORT"));
        assertNull(f.getProperty("Name"));
        assertEquals(0, INST.filterProperties(new String[0]).getPropertyCount());
    }

    @Test
    void deriveReplacesByNameAndEqualityComparesArraysByContent() {
        // "PORT" replaces Port in its place, and the new Extra is appended at index 3, giving 4
        // properties.
        CIMInstance d = INST.deriveInstance(new CIMProperty<?>[] {
            new CIMProperty<>("PORT", CIMDataType.UINT16_T, new UnsignedInteger16(5989)),
            new CIMProperty<>("Extra", CIMDataType.BOOLEAN_T, Boolean.TRUE) });
        assertEquals(4, d.getPropertyCount());
        assertEquals(new UnsignedInteger16(5989), d.getPropertyValue("Port"));
        assertEquals("Extra", d.getProperties()[3].getName());
        // A cloned property array, or a fresh String[] with the same content, still compares
        // equal.
        assertEquals(INST, new CIMInstance(INST.getObjectPath(), INST.getProperties().clone()));
        assertEquals(INST, INST.deriveInstance(new CIMProperty<?>[] {
            new CIMProperty<>("Ciphers", CIMDataType.STRING_ARRAY_T, new String[] { "a" }) }));
        assertNotEquals(INST, d);
    }

    @Test
    void classFilterDropsPropagatedElementsAndQualifiers() {
        CIMQualifier<?>[] q = { new CIMQualifier<>("Description", CIMDataType.STRING_T, "d", CIMFlavor.TOSUBCLASS) };
        // Inherited is marked propagated from CIM_Base, while Own and the method Go belong to
        // CIM_Sub; every element carries the same Description qualifier.
        CIMClass c = new CIMClass(new CIMObjectPath("CIM_Sub", "root/interop"), "CIM_Base", q,
            new CIMClassProperty<?>[] {
                new CIMClassProperty<>("Inherited", CIMDataType.STRING_T, null, q, true, true, "CIM_Base"),
                new CIMClassProperty<>("Own", CIMDataType.STRING_T, null, q, false, false, "CIM_Sub") },
            new CIMMethod<?>[] { new CIMMethod<>("Go", CIMDataType.UINT32_T, q, new CIMParameter<?>[] {
                new CIMParameter<>("Out", CIMDataType.STRING_T, q) }, false, "CIM_Sub") });
        // (false, true) changes nothing.
        assertEquals(c, c.filterProperties(false, true));
        // (true, true) drops the propagated property but keeps the qualifiers on the rest.
        CIMClass local = c.filterProperties(true, true);
        assertNull(local.getProperty("inherited"));
        assertEquals(1, local.getProperty("OWN").getQualifiers().length);
        // (false, false) keeps both properties but strips the qualifiers from the class, its
        // properties, its methods and their parameters; the lookups by name ignore case.
        CIMClass bare = c.filterProperties(false, false);
        assertEquals(2, bare.getProperties().length);
        assertEquals(0, bare.getQualifiers().length);
        assertEquals(0, bare.getProperty("Own").getQualifiers().length);
        assertEquals(0, bare.getMethod("go").getQualifiers().length);
        assertNull(bare.getMethod("Go").getParameters()[0].getQualifier("description"));
        assertNotEquals(c, bare);
    }
}
