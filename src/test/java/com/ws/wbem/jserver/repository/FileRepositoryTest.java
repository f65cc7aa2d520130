/*
 * Runs the file-backed repository through one server that is shared by the whole class: class
 * inheritance, class changes blocked by subclasses or instances, qualifier types, static instances
 * that outlast a restart, default property values, association traversal over the built-in
 * classes, lookup of a provider from the Provider qualifier, and the error codes for unknown
 * names. The server is started once and kept in a static field, so what one method creates stays
 * visible to the others, and each method uses its own class names. staticInstancesLastOverARestart
 * replaces that field with the restarted server, and any method that runs after it uses the new
 * one.
 */
package com.ws.wbem.jserver.repository;

import static com.ws.wbem.jserver.TestServer.auth;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.WBEMServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMFlavor;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.CIMScope;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FileRepositoryTest {
	/**
	 * Every path the helpers build lies in this namespace.
	 */
	private static final String NS = "root/interop";
	/**
	 * This field is reassigned after a restart, and the lambdas read the static field when they
	 * run, so they always reach the current server.
	 */
	private static WBEMServer s;

	/** The indication provider that a test class names. */
	public static class Indications implements IndicationProvider {
		/**
		 * Both lifecycle methods are empty because the test needs only a class that can be loaded
		 * and instantiated by name.
		 */
		@Override
		public void initialize(ProviderHandle handle) {
		}
		@Override
		public void close() {
		}
	}

	@BeforeAll
	static void start() throws Exception {
		s = TestServer.start();
	}
	@AfterAll
	static void stop() {
		TestServer.stop();
	}
	/**
	 * Builds a path from alternating name and value arguments, each key typed as a string. For
	 * example, path("Test_Item", "Id", "a") gives one key Id="a", and with no pairs it gives a
	 * plain class path. The integer division drops an odd trailing argument.
	 */
	private static CIMObjectPath path(String cls, String... keyValues) {
		CIMProperty<?>[] keys = new CIMProperty<?>[keyValues.length / 2];
		for (int i = 0; i < keys.length; i++)
			keys[i] = new CIMProperty<String>(keyValues[2 * i], CIMDataType.STRING_T, keyValues[2 * i + 1], true);
		// Host, scheme and port are left null, and only the namespace and class name are set.
		return new CIMObjectPath(null, null, null, NS, cls, keys);
	}
	private static CIMClassProperty<?> prop(String name, CIMDataType type, boolean key) {
		// A property with no default value, no qualifiers and no propagation, where only the key
		// flag varies.
		return new CIMClassProperty<Object>(name, type, null, null, key, false, null);
	}
	private static CIMClass cls(String name, String superClass, CIMQualifier<?>[] qualifiers,
			CIMClassProperty<?>... props) {
		// The path carries only the class name, and the null last argument means the class
		// declares no methods.
		return new CIMClass(path(name), superClass, qualifiers, props, null);
	}
	/**
	 * Drains the iterator and maps each element through the name function, with String.valueOf
	 * turning a null into "null". It serves both server enumerations and property arrays wrapped
	 * as lists.
	 */
	private static <T> List<String> names(Iterator<T> i, Function<T, Object> name) {
		List<String> out = new ArrayList<String>();
		while (i.hasNext())
			out.add(String.valueOf(name.apply(i.next())));
		return out;
	}
	private static int code(Executable e) {
		// Fails unless the call throws WBEMException, then returns its CIM status code so that
		// callers compare plain numbers.
		return assertThrows(WBEMException.class, e).getID();
	}

	@Test
	void classesInheritAndAreModifiedOnlyWithoutSubclassesOrInstances() throws Exception {
		// Test_Sub inherits the key Id from Test_Base, which itself derives from the built-in
		// CIM_ManagedElement.
		s.createClass(cls("Test_Base", "CIM_ManagedElement", null, prop("Id", CIMDataType.STRING_T, true)), auth());
		s.createClass(cls("Test_Sub", "Test_Base", null, prop("Size", CIMDataType.UINT32_T, false)), auth());
		// An unknown superclass gives CIM_ERR_INVALID_SUPERCLASS, which is 10, and a class name
		// that already exists gives CIM_ERR_ALREADY_EXISTS, which is 11.
		assertEquals(10, code(() -> s.createClass(cls("Test_Orphan", "No_Such", null), auth())));
		assertEquals(11, code(() -> s.createClass(cls("Test_Sub", "Test_Base", null), auth())));

		// With localOnly false, inherited properties come back too, and Id is marked as propagated
		// with Test_Base as its origin.
		CIMClass sub = s.getClass(path("Test_Sub"), false, true, auth());
		CIMClassProperty<?> id = sub.getProperty("Id");
		assertTrue(id.isPropagated() && id.isKey());
		assertEquals("Test_Base", id.getOriginClass());
		// With localOnly true, only the property that Test_Sub declares itself remains.
		assertEquals(List.of("Size"), names(List.of(s.getClass(path("Test_Sub"), true, true, auth())
			.getProperties()).iterator(), CIMProperty::getName));

		// With deep false, only direct subclasses are listed, so the grandchild of
		// CIM_ManagedElement is absent from the shallow listing below.
		assertEquals(List.of("Test_Sub"), names(s.enumerateClasses(path("Test_Base"), false, false, true, auth()),
			CIMClass::getName));
		List<String> shallow = names(s.enumerateClasses(path("CIM_ManagedElement"), false, false, true, auth()),
			CIMClass::getName);
		List<String> deep = names(s.enumerateClasses(path("CIM_ManagedElement"), true, false, true, auth()),
			CIMClass::getName);
		assertTrue(shallow.contains("Test_Base") && !shallow.contains("Test_Sub"), shallow.toString());
		// The deep listing reaches both the new grandchild and built-in classes.
		assertTrue(deep.contains("Test_Sub") && deep.contains("CIM_TCPProtocolEndpoint"), deep.toString());
		// An empty class name lists the top-level classes, and a class that has a superclass is
		// not among them.
		List<String> top = names(s.enumerateClasses(path(""), false, false, false, auth()), CIMClass::getName);
		assertTrue(top.contains("CIM_ServiceAccessBySAP") && !top.contains("Test_Base"), top.toString());

		CIMClass changed = cls("Test_Base", "CIM_ManagedElement", null, prop("Id", CIMDataType.STRING_T, true),
			prop("Note", CIMDataType.STRING_T, false));
		// A class that still has a subclass cannot be modified and gives
		// CIM_ERR_CLASS_HAS_CHILDREN, which is 8.
		assertEquals(8, code(() -> s.modifyClass(changed, auth())));
		s.deleteClass(path("Test_Sub"), auth());
		s.createInstance(new CIMInstance(path("Test_Base"), new CIMProperty<?>[] {
			new CIMProperty<String>("Id", CIMDataType.STRING_T, "1") }), auth());
		// With the subclass gone, the instance created just above blocks the same change with
		// CIM_ERR_CLASS_HAS_INSTANCES, which is 9.
		assertEquals(9, code(() -> s.modifyClass(changed, auth())));
		s.deleteInstance(path("Test_Base", "Id", "1"), auth());
		// With neither subclasses nor instances the change succeeds, and the added property Note
		// has Test_Base as its origin.
		s.modifyClass(changed, auth());
		assertEquals("Test_Base", s.getClass(path("Test_Base"), false, true, auth()).getProperty("Note")
			.getOriginClass());

		s.deleteClass(path("Test_Base"), auth());
		// A deleted class gives CIM_ERR_NOT_FOUND, which is 6.
		assertEquals(6, code(() -> s.getClass(path("Test_Base"), false, true, auth())));
	}

	@Test
	void qualifierTypes() throws Exception {
		// A qualifier type is addressed by a class path whose class name is the qualifier name.
		CIMObjectPath qp = path("Test_Flag");
		s.createQualifierType(new CIMQualifierType<Boolean>(qp, CIMDataType.BOOLEAN_T, false, CIMScope.CLASS,
			CIMFlavor.TOSUBCLASS), auth());
		assertEquals(Boolean.FALSE, s.getQualifierType(qp, auth()).getValue());
		// The enumeration holds the new type together with standard qualifier types that the
		// repository already has.
		assertTrue(names(s.enumQualifierTypes(path(""), auth()), CIMQualifierType::getName).containsAll(
			List.of("Test_Flag", "Key", "Association", "OUT", "Provider")));
		// The modification replaces the default value and the scope in one call.
		s.modifyQualifierType(new CIMQualifierType<Boolean>(qp, CIMDataType.BOOLEAN_T, true, CIMScope.ANY,
			CIMFlavor.TOSUBCLASS), auth());
		CIMQualifierType<?> qt = s.getQualifierType(qp, auth());
		assertEquals(Boolean.TRUE, qt.getValue());
		assertEquals(CIMScope.ANY, qt.getScope());
		s.deleteQualifierType(qp, auth());
		assertEquals(6, code(() -> s.getQualifierType(qp, auth())));
	}

	@Test
	void staticInstancesLastOverARestart() throws Exception {
		// Test_Item has no superclass, so its instances carry only these three properties.
		s.createClass(cls("Test_Item", null, null, prop("Id", CIMDataType.STRING_T, true),
			prop("Count", CIMDataType.UINT32_T, false), prop("Note", CIMDataType.STRING_T, false)), auth());
		for (String id : new String[] { "a", "b" }) {
			CIMObjectPath created = s.createInstance(new CIMInstance(path("Test_Item"), new CIMProperty<?>[] {
				new CIMProperty<String>("Id", CIMDataType.STRING_T, id),
				new CIMProperty<UnsignedInteger32>("Count", CIMDataType.UINT32_T, new UnsignedInteger32(1)),
				new CIMProperty<String>("Note", CIMDataType.STRING_T, "first") }), auth());
			// The returned path holds only the key, in the same form that the helper builds.
			assertEquals(path("Test_Item", "Id", id), created);
		}
		CIMInstance a = new CIMInstance(path("Test_Item", "Id", "a"), new CIMProperty<?>[] {
			new CIMProperty<String>("Id", CIMDataType.STRING_T, "a") });
		// Reusing an existing key gives CIM_ERR_ALREADY_EXISTS.
		assertEquals(11, code(() -> s.createInstance(a, auth())));
		// An instance with no properties, and so no key value, gives CIM_ERR_INVALID_PARAMETER,
		// which is 4.
		assertEquals(4, code(() -> s.createInstance(new CIMInstance(path("Test_Item"), null), auth())));

		// The property list limits the change to Count, so the new Note value is ignored and Note
		// stays "first".
		s.modifyInstance(a.deriveInstance(new CIMProperty<?>[] {
			new CIMProperty<UnsignedInteger32>("Count", CIMDataType.UINT32_T, new UnsignedInteger32(2)),
			new CIMProperty<String>("Note", CIMDataType.STRING_T, "second") }), new String[] { "Count" }, auth());
		// The property list limits the returned properties to the two named ones, which leaves out
		// even the key Id.
		CIMInstance got = s.getInstance(path("Test_Item", "Id", "a"), new String[] { "Count", "Note" }, auth());
		assertEquals(2, got.getPropertyCount());
		assertEquals(new UnsignedInteger32(2), got.getPropertyValue("Count"));
		assertEquals("first", got.getPropertyValue("Note"));

		List<CIMInstance> all = new ArrayList<CIMInstance>();
		// Enumerating with the property list Note gives both instances, each with exactly one
		// property.
		s.enumerateInstances(path("Test_Item"), true, new String[] { "Note" }, auth()).forEachRemaining(all::add);
		assertEquals(2, all.size());
		assertEquals(1, all.get(0).getPropertyCount());

		s.deleteInstance(path("Test_Item", "Id", "b"), auth());
		assertEquals(6, code(() -> s.getInstance(path("Test_Item", "Id", "b"), null, auth())));

		// The restart reloads from the repository files, so the change to "a" and the deletion of
		// "b" both persist. The shared field now points at the new server.
		s = TestServer.restart();
		assertEquals(new UnsignedInteger32(2), s.getInstance(path("Test_Item", "Id", "a"), null, auth())
			.getPropertyValue("Count"));
		assertEquals(6, code(() -> s.getInstance(path("Test_Item", "Id", "b"), null, auth())));
	}

	@Test
	void instancesCarryEveryPropertyOfTheirClass() throws Exception {
		// Size has a class default of 5, and Color has none.
		s.createClass(cls("Test_Widget", "CIM_ManagedElement", null, prop("Id", CIMDataType.STRING_T, true),
			prop("Color", CIMDataType.STRING_T, false), new CIMClassProperty<UnsignedInteger32>("Size",
				CIMDataType.UINT32_T, new UnsignedInteger32(5), null, false, false, null)), auth());
		s.createInstance(new CIMInstance(path("Test_Widget"), new CIMProperty<?>[] {
			new CIMProperty<String>("Id", CIMDataType.STRING_T, "w") }), auth());
		CIMInstance got = s.getInstance(path("Test_Widget", "Id", "w"), null, auth());
		// The properties inherited from CIM_ManagedElement come first, followed by the class's own
		// properties in declaration order, although the instance was created with only the key.
		assertEquals(List.of("Description", "ElementName", "Id", "Color", "Size"),
			names(List.of(got.getProperties()).iterator(), CIMProperty::getName));
		// A property that the instance did not set takes the class default, or null where the
		// class has none.
		assertNull(got.getPropertyValue("Color"));
		assertEquals(new UnsignedInteger32(5), got.getPropertyValue("Size"));
	}

	@Test
	void associationsOfTheProtocolService() throws Exception {
		CIMObjectPath service = path("CIM_ProtocolService", "Name", "CIM-XML");
		// When filtered by association, result class and both roles, the built-in CIM-XML service
		// reaches only the TCP endpoint class.
		assertEquals(List.of("CIM_TCPProtocolEndpoint"), names(s.associatorClasses(service,
			"CIM_ServiceAccessBySAP", "CIM_TCPProtocolEndpoint", "Antecedent", "Dependent", false, auth()),
			CIMClass::getName));
		// Without filters the service appears in two association classes, returned in this order.
		assertEquals(List.of("CIM_ServiceAccessBySAP", "CIM_ElementSettingData"), names(
			s.referenceClasses(service, null, null, false, auth()), CIMClass::getName));
		// The role ManagedElement keeps only the setting data association.
		assertEquals(List.of("CIM_ElementSettingData"), names(s.referenceClasses(service, null, "ManagedElement",
			false, auth()), CIMClass::getName));

		// In the Antecedent role the service reaches two endpoints, returned in this order and
		// trimmed to their Name.
		assertEquals(List.of("CIM-XML:HTTP:5988", "CIM-XML:HTTPS:5989"), names(s.associatorInstances(service,
			"CIM_ServiceAccessBySAP", null, "Antecedent", null, new String[] { "Name" }, auth()),
			i -> i.getPropertyValue("Name")));
		// Starting from an endpoint, the result class CIM_Service still matches the protocol
		// service, so the filter also accepts subclasses.
		assertEquals(List.of("CIM-XML"), names(s.associatorInstances(path("CIM_TCPProtocolEndpoint", "Name",
			"CIM-XML:HTTPS:5989"), null, "CIM_Service", null, null, null, auth()), i -> i.getPropertyValue("Name")));
		// The service never takes the Dependent role, so the result is an empty list rather than
		// an error.
		assertEquals(List.of(), names(s.associatorInstances(service, null, null, "Dependent", null, null, auth()),
			CIMInstance::getObjectPath));
		// The reference is read from the SettingData property of the association instance and
		// prints without a namespace.
		assertEquals(List.of("WS_ProtocolServiceSettingData.InstanceID=\"CIM-XML\""), names(
			s.referenceInstances(service, "CIM_ElementSettingData", "ManagedElement", null, auth()),
			i -> ((CIMObjectPath) i.getPropertyValue("SettingData")).toString()));
	}

	@Test
	void indicationProviderComesFromTheProviderQualifier() throws Exception {
		// The Provider qualifier holds the fully qualified name of the nested Indications class.
		s.createClass(cls("Test_Alert", null, new CIMQualifier<?>[] { new CIMQualifier<String>("Provider",
			CIMDataType.STRING_T, Indications.class.getName(), CIMFlavor.TOSUBCLASS) }), auth());
		assertInstanceOf(Indications.class, s.getIndicationProvider(path("Test_Alert")));
		// A class without that qualifier has no indication provider, and the call returns null
		// instead of throwing.
		assertNull(s.getIndicationProvider(path("CIM_ProtocolService")));
	}

	@Test
	void unknownNamespaceClassAndInstanceGiveTheirCodes() {
		CIMObjectPath elsewhere = new CIMObjectPath("CIM_ProtocolService", "root/nowhere");
		// An unknown namespace gives CIM_ERR_INVALID_NAMESPACE, which is 3, for both class and
		// instance lookups. The instance path borrows its keys from a helper path.
		assertEquals(3, code(() -> s.getClass(elsewhere, false, true, auth())));
		assertEquals(3, code(() -> s.getInstance(new CIMObjectPath(null, null, null, "root/nowhere",
			"CIM_ProtocolService", path("X", "Name", "CIM-XML").getKeys()), null, auth())));
		assertEquals(6, code(() -> s.getClass(path("No_Such"), false, true, auth())));
		// An instance or a subclass listing of an unknown class gives CIM_ERR_INVALID_CLASS, which
		// is 5, while getClass on the same name gives CIM_ERR_NOT_FOUND.
		assertEquals(5, code(() -> s.getInstance(path("No_Such", "Name", "x"), null, auth())));
		assertEquals(5, code(() -> s.enumerateClasses(path("No_Such"), true, false, true, auth())));
		// A known class with a key that matches no instance gives CIM_ERR_NOT_FOUND.
		assertEquals(6, code(() -> s.getInstance(path("CIM_ProtocolService", "Name", "none"), null, auth())));
	}
}
