/*
 * These tests cover the providers of server-owned classes in root/interop against one test server,
 * started once before all tests and stopped after them. The library path test compiles a provider
 * class and an adapter class into a temporary directory, registers that directory's URL, and
 * checks that a class naming the provider is served before and after a restart. Other tests
 * create, read and delete WS_WindowsDomain instances, and read and write
 * WS_WBEMServerLogSettingData, whose DebugLevel is tied to the jservertrace.properties file and
 * the java.util.logging level. The restart replaces the shared mServer, so later calls use the new
 * server.
 */
package com.ws.wbem.jserver.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMFlavor;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.tools.ToolProvider;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The providers of the server's own classes: library paths, Windows domains and log settings.
 */
class ServerProvidersTest {

	private static final String NS = "root/interop";
	/**
	 * Shared by every test and replaced by TestServer.restart, so it must be read again after a
	 * restart.
	 */
	private static WBEMServer mServer;
	private static final WBEMServerAuthentication AUTH = TestServer.auth();

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
	}

	@AfterAll
	static void stop() {
		TestServer.stop();
	}

	/**
	 * Drains a deep enumeration of the class in root/interop into a list for counting and
	 * searching.
	 */
	private static List<CIMInstance> list(String className) throws WBEMException {
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		CloseableIterator<CIMInstance> it = mServer.enumerateInstances(new CIMObjectPath(className, NS), true, null,
			AUTH);
		while (it.hasNext())
			result.add(it.next());
		return result;
	}

	@Test
	void libraryPathServesProviderClasses(@TempDir Path lib) throws Exception {
		// A default-package provider that answers getInstance with an instance at the requested
		// path and no properties.
		Path source = Files.writeString(lib.resolve("LibProvider.java"),
			"public class LibProvider extends com.ws.wbem.jserver.profiles.common.BaseInstanceProvider {"
				+ " public javax.cim.CIMInstance getInstance(javax.cim.CIMObjectPath p, String[] l) {"
				+ " return new javax.cim.CIMInstance(p, new javax.cim.CIMProperty<?>[0]); } }");
		// An adapter whose lifecycle methods do nothing; it only has to load through the library
		// path.
		Path adapter = Files.writeString(lib.resolve("LibAdapter.java"),
			"public class LibAdapter implements com.ws.wbem.jserver.ProviderAdapter { public void initialize("
				+ "javax.wbem.provider.ProviderHandle h) {} public void start(javax.cim.CIMInstance i) {} public void stop() {} }");
		// Compiles against the test class path; without -d, javac writes the class files next to
		// the sources in the temporary directory, and 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
			System.getProperty("java.class.path"), source.toString(), adapter.toString()));
		// The Provider qualifier names LibProvider, which exists only in the temporary directory,
		// so serving Test_Lib depends on the library path below.
		mServer.createClass(new CIMClass(new CIMObjectPath("Test_Lib", NS), null,
			new CIMQualifier<?>[] { new CIMQualifier<String>("Provider", CIMDataType.STRING_T, "LibProvider",
				CIMFlavor.DISABLEOVERRIDE) },
			new CIMClassProperty<?>[] { new CIMClassProperty<String>("Name", CIMDataType.STRING_T, null,
				new CIMQualifier<?>[] { new CIMQualifier<Boolean>("Key", CIMDataType.BOOLEAN_T, true,
					CIMFlavor.DISABLEOVERRIDE) }, true, false, null) },
			new CIMMethod<?>[0]), AUTH);

		// Registers the temporary directory as a file URI.
		CIMObjectPath libPath = mServer.createInstance(new CIMInstance(new CIMObjectPath("WS_WBEMServerLibraryPath", NS),
			new CIMProperty<?>[] { new CIMProperty<String>("URL", CIMDataType.STRING_T, lib.toUri().toString(), true) }),
			AUTH);
		CIMObjectPath served = new CIMObjectPath(null, null, null, NS, "Test_Lib",
			new CIMProperty<?>[] { new CIMProperty<String>("Name", CIMDataType.STRING_T, "x", true) });
		// The path comes back equal to the one asked for because LibProvider builds its instance
		// from the requested path.
		assertEquals(served, mServer.getInstance(served, null, AUTH).getObjectPath());
		// adapters load from the library paths too
		mServer.createInstance(new CIMInstance(new CIMObjectPath("WS_ObjectManagerAdapter", NS), new CIMProperty<?>[] {
			new CIMProperty<String>("Name", CIMDataType.STRING_T, "Lib-PPA", true),
			new CIMProperty<UnsignedInteger16>("AdapterType", CIMDataType.UINT16_T, new UnsignedInteger16(3)),
			new CIMProperty<String>("Handle", CIMDataType.STRING_T, "LibAdapter") }), AUTH);
		// library paths count from the next start too
		mServer = TestServer.restart();
		// Still served after the restart, so the library path was kept.
		assertEquals(served, mServer.getInstance(served, null, AUTH).getObjectPath());

		assertEquals(lib.toUri().toString(), mServer.getInstance(libPath, null, AUTH).getPropertyValue("URL"));
		// Exactly one library path exists, and deleting it leaves none.
		assertEquals(1, list("WS_WBEMServerLibraryPath").size());
		mServer.deleteInstance(libPath, AUTH);
		assertEquals(0, list("WS_WBEMServerLibraryPath").size());
	}

	@Test
	void windowsDomains() throws Exception {
		// "." is the domain name used here.
		CIMObjectPath path = mServer.createInstance(new CIMInstance(new CIMObjectPath("WS_WindowsDomain", NS),
			new CIMProperty<?>[] { new CIMProperty<String>("Name", CIMDataType.STRING_T, ".", true) }), AUTH);
		assertEquals(".", mServer.getInstance(path, null, AUTH).getPropertyValue("Name"));
		assertTrue(list("WS_WindowsDomain").stream().anyMatch(i -> ".".equals(i.getPropertyValue("Name"))));
		mServer.deleteInstance(path, AUTH);
		// After deletion, getInstance fails with CIM_ERR_NOT_FOUND.
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND,
			assertThrows(WBEMException.class, () -> mServer.getInstance(path, null, AUTH)).getID());
	}

	@Test
	void logSettingsFromTraceFile() throws Exception {
		List<CIMInstance> settings = list("WS_WBEMServerLogSettingData");
		// A single setting instance exists, with DebugLevel 800 as the trace file sets it up.
		assertEquals(1, settings.size());
		CIMInstance setting = mServer.getInstance(settings.get(0).getObjectPath(), null, AUTH);
		assertEquals(new UnsignedInteger16(800), setting.getPropertyValue("DebugLevel"));
		// An FQL filter on the instance's own path returns it only when the predicate matches, so
		// "800" matches and "900" does not.
		for (String filter : new String[] { "DebugLevel = 800", "DebugLevel = 900" }) {
			CloseableIterator<CIMInstance> filtered = mServer.enumerateInstances(setting.getObjectPath(), true, null,
				"DMTF:FQL", filter, null, false, new UnsignedInteger32(10), AUTH).getResponses();
			assertEquals(filter.endsWith("800"), filtered.hasNext());
		}

		// Writing DebugLevel 500 stores com.ws.jserver.loglevel=500 in the trace file and sets the
		// logger to Level.FINE, whose intValue is 500.
		mServer.modifyInstance(setting.deriveInstance(new CIMProperty<?>[] {
			new CIMProperty<UnsignedInteger16>("DebugLevel", CIMDataType.UINT16_T, new UnsignedInteger16(500)) }),
			new String[] { "DebugLevel" }, AUTH);
		assertTrue(Files.readAllLines(TestServer.basedir().resolve("bin/jservertrace.properties"))
			.contains("com.ws.jserver.loglevel=500"));
		assertEquals(Level.FINE, Logger.getLogger("com.ws.wbem.jserver").getLevel());
	}
}
