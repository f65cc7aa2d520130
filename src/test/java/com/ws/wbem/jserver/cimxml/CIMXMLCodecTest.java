/*
 * Tests CIMXMLCodec's conversion between CIM objects and CIM-XML text. A round trip writes
 * qualifier types, a class, an instance and an association with writeDeclaration, reads them back
 * with readDeclaration and expects equal objects in the same order. A hand-written declaration
 * group checks that instances without a name get their object path from the Key properties of
 * their class or superclass. writeObjectWithPath is checked to give a keyless instance an instance
 * path.
 */
package com.ws.wbem.jserver.cimxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMFlavor;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.CIMScope;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

import org.junit.jupiter.api.Test;

class CIMXMLCodecTest {
	/**
	 * The flavor for qualifiers that subclasses inherit and may override; the Description
	 * qualifier adds TRANSLATE to it.
	 */
	private static final int FLAVOR = CIMFlavor.ENABLEOVERRIDE | CIMFlavor.TOSUBCLASS;
	/**
	 * A Key qualifier that subclasses inherit but cannot override, attached to the class's Id
	 * property.
	 */
	private static final CIMQualifier<?> KEY = new CIMQualifier<Boolean>("Key", CIMDataType.BOOLEAN_T, Boolean.TRUE,
		CIMFlavor.DISABLEOVERRIDE | CIMFlavor.TOSUBCLASS);

	private static List<Object> read(String xml) throws Exception {
		return CIMXMLCodec.readDeclaration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void declarationRoundTrip() throws Exception {
		// The key value holds quotes, angle brackets and an ampersand, so the round trip proves
		// that string values are escaped and unescaped in XML.
		CIMObjectPath ref = new CIMObjectPath(null, null, null, "root/a", "T_Base",
			new CIMProperty<?>[] { new CIMProperty<String>("Id", CIMDataType.STRING_T, "x \"<&>\"", true) });
		// The class covers a TRANSLATE qualifier, a key property and a uint16 array with a null
		// element. It also has a reference property whose class origin T_X differs from the class,
		// and a method with a string array parameter and a reference parameter.
		CIMClass base = new CIMClass(new CIMObjectPath("T_Base", "root/a"), null,
			new CIMQualifier<?>[] { new CIMQualifier<String>("Description", CIMDataType.STRING_T, "base",
				FLAVOR | CIMFlavor.TRANSLATE) },
			new CIMClassProperty<?>[] {
				new CIMClassProperty<String>("Id", CIMDataType.STRING_T, null, new CIMQualifier<?>[] { KEY }, true,
					false, "T_Base"),
				new CIMClassProperty<UnsignedInteger16[]>("Codes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {
					new UnsignedInteger16(2), null }, null, false, false, "T_Base"),
				new CIMClassProperty<CIMObjectPath>("Other", new CIMDataType("T_Base"), ref, null, false, true, "T_X") },
			new CIMMethod<?>[] { new CIMMethod<UnsignedInteger32>("Run", CIMDataType.UINT32_T,
				null, new CIMParameter<?>[] {
					new CIMParameter<String[]>("Args", CIMDataType.STRING_ARRAY_T, new CIMQualifier<?>[] {
						new CIMQualifier<Boolean>("IN", CIMDataType.BOOLEAN_T, Boolean.TRUE, FLAVOR) }),
					new CIMParameter<CIMObjectPath>("Job", new CIMDataType("T_Base"), null) }, false, "T_Base") });
		// A qualifier type with an array type, no default value, two scopes and a RESTRICTED
		// flavor.
		CIMQualifierType<?> values = new CIMQualifierType<String[]>(new CIMObjectPath("Values", "root/a"),
			CIMDataType.STRING_ARRAY_T, null, CIMScope.PROPERTY | CIMScope.METHOD,
			CIMFlavor.ENABLEOVERRIDE | CIMFlavor.RESTRICTED);
		// There is one property per CIM numeric type plus char16, datetime, a boolean array and a
		// reference, so each kind of value is encoded at least once; U8 holds 255, the top of its
		// range, and negative values cover the signed types.
		CIMProperty<?>[] props = {
			new CIMProperty<String>("Id", CIMDataType.STRING_T, "x \"<&>\"", true),
			new CIMProperty<UnsignedInteger8>("U8", CIMDataType.UINT8_T, new UnsignedInteger8((short) 255)),
			new CIMProperty<Byte>("S8", CIMDataType.SINT8_T, (byte) -8),
			new CIMProperty<UnsignedInteger64>("U64", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.TEN)),
			new CIMProperty<Long>("S64", CIMDataType.SINT64_T, -64L),
			new CIMProperty<Short>("S16", CIMDataType.SINT16_T, (short) -16),
			new CIMProperty<Integer>("S32", CIMDataType.SINT32_T, -32),
			new CIMProperty<Float>("R32", CIMDataType.REAL32_T, 1.5f),
			new CIMProperty<Double>("R64", CIMDataType.REAL64_T, 2.5e300),
			new CIMProperty<Character>("C16", CIMDataType.CHAR16_T, 'z'),
			new CIMProperty<String>("When", CIMDataType.DATETIME_T, "20240101000000.000000+000"),
			new CIMProperty<Boolean[]>("Flags", CIMDataType.BOOLEAN_ARRAY_T, new Boolean[] { true, false }),
			new CIMProperty<CIMObjectPath>("Other", new CIMDataType("T_Base"), ref, false, true, "T_X") };
		CIMInstance inst = new CIMInstance(ref, props);
		// The association path lives in root/b while the other elements use root/a, and its keys
		// are a reference and a uint32.
		CIMObjectPath assocPath = new CIMObjectPath(null, null, null, "root/b", "T_Assoc", new CIMProperty<?>[] {
			new CIMProperty<CIMObjectPath>("Left", new CIMDataType("T_Base"), ref, true),
			new CIMProperty<UnsignedInteger32>("N", CIMDataType.UINT32_T, new UnsignedInteger32(7), true) });
		// The instance's properties are the path's own keys, so it carries nothing beyond them.
		CIMInstance assoc = new CIMInstance(assocPath, assocPath.getKeys());
		List<Object> elements = Arrays.asList(values, base, inst, new CIMQualifierType<Boolean>(
			new CIMObjectPath("Key", "root/a"), CIMDataType.BOOLEAN_T, Boolean.FALSE, CIMScope.PROPERTY, FLAVOR),
			assoc);

		StringWriter out = new StringWriter();
		CIMXMLCodec.writeDeclaration(out, elements);
		List<Object> back = read(out.toString());

		assertEquals(elements, back);
		// Checks directly that the association read back kept its own namespace, root/b.
		assertEquals("root/b", ((CIMInstance) back.get(4)).getObjectPath().getNamespace());
	}

	/** The seed form: DECLGROUP with VALUE.OBJECT instances keyed by their (super)class's Key properties. */
	@Test
	void instancesWithoutNameTakeTheKeysOfTheirClass() throws Exception {
		// The group's LOCALNAMESPACEPATH applies to all three objects, the instance has no
		// INSTANCENAME, and its only Key comes from T_A's Name through T_B's superclass.
		List<Object> back = read("<CIM><DECLARATION><DECLGROUP><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/>"
			+ "<NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH>"
			+ "<VALUE.OBJECT><CLASS NAME=\"T_A\"><PROPERTY NAME=\"Name\" TYPE=\"string\"><QUALIFIER NAME=\"Key\" "
			+ "TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PROPERTY></CLASS></VALUE.OBJECT>"
			+ "<VALUE.OBJECT><CLASS NAME=\"T_B\" SUPERCLASS=\"T_A\"><PROPERTY NAME=\"Port\" TYPE=\"uint16\"/>"
			+ "</CLASS></VALUE.OBJECT>"
			+ "<VALUE.OBJECT><INSTANCE CLASSNAME=\"T_B\"><PROPERTY NAME=\"Name\" TYPE=\"string\"><VALUE>n1</VALUE>"
			+ "</PROPERTY><PROPERTY NAME=\"Port\" TYPE=\"uint16\"><VALUE>5988</VALUE></PROPERTY></INSTANCE>"
			+ "</VALUE.OBJECT></DECLGROUP></DECLARATION></CIM>");

		CIMInstance inst = (CIMInstance) back.get(2);
		// The expected path combines the group's namespace, the instance's class and its single
		// key value.
		assertEquals(new CIMObjectPath("root/interop:T_B.Name=\"n1\""), inst.getObjectPath());
		assertEquals(new UnsignedInteger16(5988), inst.getPropertyValue("Port"));
		// Port has no Key qualifier, so it must not become a key.
		assertEquals(1, inst.getKeys().length);
	}

	/** A keyless (singleton) instance is written with an instance path, not a class path. */
	@Test
	void keylessInstanceHasInstancePath() {
		StringBuilder b = new StringBuilder();
		// A keyless instance has no key bindings, yet the output must still use INSTANCEPATH with
		// an INSTANCENAME rather than a class path.
		CIMXMLCodec.writeObjectWithPath(b, "VALUE.INSTANCEWITHPATH", new CIMInstance(new CIMObjectPath("T_One",
			"root/a"), new CIMProperty<?>[0]), "h", null, false);
		assertTrue(b.toString().contains("<INSTANCEPATH>") && b.toString().contains("<INSTANCENAME CLASSNAME=\"T_One\">"),
			b.toString());
	}
}
