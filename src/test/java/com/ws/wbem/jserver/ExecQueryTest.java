/*
 * Runs a WQL ExecQuery against a live server. A query on a base class must also return matching
 * instances of its subclass, and the select list must trim each result to the named properties
 * while the key stays in the object path. An unsupported language and a truncated query must each
 * be rejected with its own error code. The helpers build CIM objects in root/interop, and the
 * server is stopped in finally so a failing assertion does not leave it running.
 */
package com.ws.wbem.jserver;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMFlavor;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

/** ExecQuery in WQL over a class and its subclasses. */
class ExecQueryTest {
	private static final String NS = "root/interop";
	private static final WBEMServerAuthentication AUTH = TestServer.auth();

	private static CIMClass cls(String name, String superClass, CIMClassProperty<?>... props) {
		return new CIMClass(new CIMObjectPath(name, NS), superClass, new CIMQualifier<?>[0], props,
			new CIMMethod<?>[0]);
	}
	/**
	 * Every instance gets the same three properties, so a result with any count other than 3 has
	 * been trimmed by the select list.
	 */
	private static CIMInstance inst(String cls, String name, long size) {
		CIMProperty<String> key = new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true);
		return new CIMInstance(new CIMObjectPath(null, null, null, NS, cls, new CIMProperty<?>[] {key}),
			new CIMProperty<?>[] {key, new CIMProperty<UnsignedInteger32>("Size", CIMDataType.UINT32_T,
				new UnsignedInteger32(size)), new CIMProperty<String>("Note", CIMDataType.STRING_T, "n")});
	}
	@Test
	void selectsFromTheClassAndItsSubclasses() throws Exception {
		WBEMServer server = TestServer.start();
		try {
			CIMQualifier<?>[] key = {new CIMQualifier<Boolean>("Key", CIMDataType.BOOLEAN_T, true,
				CIMFlavor.DISABLEOVERRIDE)};
			server.createClass(cls("Test_Base", null,
				new CIMClassProperty<String>("Name", CIMDataType.STRING_T, null, key, true, false, null),
				new CIMClassProperty<UnsignedInteger32>("Size", CIMDataType.UINT32_T, null, null, false, false, null),
				new CIMClassProperty<String>("Note", CIMDataType.STRING_T, null, null, false, false, null)), AUTH);
			// Test_Sub declares no properties of its own, so its instance depends on inheriting
			// Name, Size and Note from Test_Base.
			server.createClass(cls("Test_Sub", "Test_Base"), AUTH);
			server.createInstance(inst("Test_Base", "a", 1), AUTH);
			server.createInstance(inst("Test_Base", "b", 5), AUTH);
			server.createInstance(inst("Test_Sub", "c", 10), AUTH);

			CIMObjectPath op = new CIMObjectPath("Test_Base", NS);
			Set<String> names = new HashSet<>();
			// Trace: sizes 1, 5 and 10 against Size >= 5 keep b and c, and NOT Name = 'x' holds
			// for both. The select list writes size in lower case and still yields 2 properties,
			// so property names match regardless of case.
			CloseableIterator<CIMInstance> it = server.execQuery(op,
				"select Name, size FROM Test_Base WHERE Size >= 5 AND NOT Name = 'x'", "WQL", AUTH);
			while (it.hasNext()) {
				CIMInstance inst = it.next();
				assertEquals(2, inst.getPropertyCount(), inst.toString());
				assertNotNull(inst.getObjectPath().getKeyValue("Name"));
				names.add(inst.getPropertyValue("Name") + ":" + inst.getClassName());
			}
			// The class names in the set show that c comes back as Test_Sub and is not reported as
			// the queried class.
			assertEquals(Set.of("b:Test_Base", "c:Test_Sub"), names);

			assertEquals(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, assertThrows(WBEMException.class,
				() -> server.execQuery(op, "SELECT * FROM Test_Base", "CQL", AUTH)).getID());
			// A WHERE with nothing after it is a malformed query, not an empty condition.
			assertEquals(WBEMException.CIM_ERR_INVALID_QUERY, assertThrows(WBEMException.class,
				() -> server.execQuery(op, "SELECT * FROM Test_Base WHERE", "WQL", AUTH)).getID());
		} finally {
			TestServer.stop();
		}
	}
}
