/*
 * Takes one adapter through its whole life on a live server. Creating it starts the adapter, a bad
 * Handle is refused without leaving an instance, and StopService and StartService reach the
 * adapter. A modification may change the port but not the Handle, and a restart starts the enabled
 * adapter again. Recorder counts lifecycle calls in static fields that are never reset, so every
 * assertion reads a running total across the one test method, including after the restart.
 */
package com.ws.wbem.jserver.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ws.wbem.jserver.ProviderAdapter;
import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Object manager adapters: a WS_ObjectManagerAdapter instance loads, initializes, starts and
 * stops the provider adapter class that its Handle names.
 */
class ObjectManagerAdapterServiceTest {

	/** A provider adapter that counts its calls. */
	public static class Recorder implements ProviderAdapter {
		/**
		 * Static because the server builds its own Recorder instances from the Handle name.
		 */
		static int mInitialized, mStarted, mStopped;

		@Override
		public void initialize(ProviderHandle handle) {
			mInitialized++;
		}

		@Override
		public void start(CIMInstance adapter) {
			mStarted++;
		}

		@Override
		public void stop() {
			mStopped++;
		}
	}

	private static final String NS = "root/interop";
	/**
	 * Taken once when the class loads and reused for every call.
	 */
	private static final WBEMServerAuthentication AUTH = TestServer.auth();

	@AfterAll
	static void stop() {
		TestServer.stop();
	}

	/**
	 * Builds a full instance keyed by Name with a fixed AdapterType, EnabledDefault and
	 * PortNumber, where only the name and the Handle, which is the adapter class name, vary.
	 */
	private static CIMInstance adapter(String name, String handle) {
		CIMProperty<String> key = new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true);
		return new CIMInstance(new CIMObjectPath(null, null, null, NS, "WS_ObjectManagerAdapter",
			new CIMProperty<?>[] { key }), new CIMProperty<?>[] { key,
			new CIMProperty<String>("SystemName", CIMDataType.STRING_T, "unknown"),
			new CIMProperty<UnsignedInteger16>("AdapterType", CIMDataType.UINT16_T, new UnsignedInteger16(3)),
			new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(2)),
			new CIMProperty<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T, new UnsignedInteger32(5990)),
			new CIMProperty<String>("Handle", CIMDataType.STRING_T, handle) });
	}

	private static Object invoke(WBEMServer server, CIMObjectPath path, String method) throws WBEMException {
		// Passes no input arguments and collects output arguments in a fresh list that is thrown
		// away, so only the method's return value comes back.
		return server.invokeMethod(path, method, new CIMArgument<?>[0], new ArrayList<CIMArgument<?>>(), AUTH);
	}

	@Test
	void adapterLifecycle() throws Exception {
		WBEMServer server = TestServer.start();
		// the one-time cimxmlcpa.properties gives the CIM-XML adapter its port
		Path portFile = Files.writeString(TestServer.basedir().resolve("bin").resolve("cimxmlcpa.properties"),
			"HTTPPort=15990\nCiphers=default\n");
		// Creating the instance loads Recorder, then initializes and starts it once.
		CIMObjectPath path = server.createInstance(adapter("CIM-XML", Recorder.class.getName()), AUTH);
		// HTTPPort from the properties file replaces the instance's 5990 with 15990, and the file
		// is gone afterward.
		assertEquals(new UnsignedInteger32(15990), server.getInstance(path, null, AUTH).getPropertyValue("PortNumber"));
		assertFalse(Files.exists(portFile));
		assertEquals(1, Recorder.mInitialized);
		assertEquals(1, Recorder.mStarted);

		// A Handle that names no loadable class makes creation fail, and the loop below checks
		// that no Bad-PPA instance was stored.
		assertThrows(WBEMException.class, () -> server.createInstance(adapter("Bad-PPA", "no.such.Adapter"), AUTH));
		CloseableIterator<CIMInstance> adapters = server.enumerateInstances(
			new CIMObjectPath("WS_ObjectManagerAdapter", NS), true, null, AUTH);
		while (adapters.hasNext())
			assertFalse("Bad-PPA".equals(adapters.next().getPropertyValue("Name")));

		// Both methods return 0 here, and stop then start bring the stop count to 1 and the start
		// count to 2.
		assertEquals(new UnsignedInteger32(0), invoke(server, path, "StopService"));
		assertEquals(1, Recorder.mStopped);
		assertEquals(new UnsignedInteger32(0), invoke(server, path, "StartService"));
		assertEquals(2, Recorder.mStarted);

		CIMInstance inst = server.getInstance(path, null, AUTH);
		// The port can be changed on a running adapter, but a change to the Handle is refused.
		server.modifyInstance(inst.deriveInstance(new CIMProperty<?>[] {
			new CIMProperty<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T, new UnsignedInteger32(5991)) }),
			new String[] { "PortNumber" }, AUTH);
		assertEquals(new UnsignedInteger32(5991), server.getInstance(path, null, AUTH).getPropertyValue("PortNumber"));
		assertThrows(WBEMException.class, () -> server.modifyInstance(inst.deriveInstance(new CIMProperty<?>[] {
			new CIMProperty<String>("Handle", CIMDataType.STRING_T, "other.Adapter") }), new String[] { "Handle" }, AUTH));

		// Idle-PPA differs only in its EnabledDefault value.
		CIMObjectPath idle = server.createInstance(adapter("Idle-PPA", Recorder.class.getName()).deriveInstance(
			new CIMProperty<?>[] { new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T,
				new UnsignedInteger16(3)) }), AUTH);

		// the enabled adapter starts with the server and stops with it
		WBEMServer restarted = TestServer.restart();
		// Across the idle adapter's creation and the restart, the start count grows by only one.
		assertEquals(3, Recorder.mStarted);
		// an adapter that did not start in this process is still modified
		Field cache = ObjectManagerAdapterService.class.getDeclaredField("adapterInsts");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).remove("Idle-PPA");
		restarted.modifyInstance(restarted.getInstance(idle, null, AUTH).deriveInstance(new CIMProperty<?>[] {
			new CIMProperty<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T, new UnsignedInteger32(18998)) }),
			new String[] { "PortNumber" }, AUTH);
		// The new port is stored even so.
		assertEquals(new UnsignedInteger32(18998), restarted.getInstance(idle, null, AUTH).getPropertyValue("PortNumber"));
		TestServer.stop();
		// Stopping the restarted server stops the adapter once more, which takes the stop count
		// from 1 to 2.
		assertEquals(2, Recorder.mStopped);
	}
}
