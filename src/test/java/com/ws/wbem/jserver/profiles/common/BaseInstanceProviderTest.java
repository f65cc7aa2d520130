/*
 * A single JUnit case starts its own server, reads it through WQL and a delete call, and the
 * AfterEach hook stops that server so no later test class shares it.
 */
package com.ws.wbem.jserver.profiles.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.WBEMServer;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * What a provider of the server's own classes inherits: ExecQuery over its instances, and
 * CIM_ERR_NOT_SUPPORTED for the operations it does not offer (the log setting data provider).
 */
class BaseInstanceProviderTest {

	@AfterEach
	void stop() {
		// Runs even after a failed assertion, so a server from a failed case is still stopped.
		TestServer.stop();
	}

	@Test
	void queriesTheInstancesAndRefusesWhatTheProviderLacks() throws Exception {
		WBEMServer server = TestServer.start();
		CIMObjectPath ns = new CIMObjectPath("", "root/interop");
		// The WHERE clause matches the one settings instance whose DebugLevel is 800, and the
		// select list names only DebugLevel.
		CloseableIterator<CIMInstance> it = server.execQuery(ns,
			"SELECT DebugLevel FROM WS_WBEMServerLogSettingData WHERE DebugLevel = 800", "WQL", TestServer.auth());
		CIMInstance settings = it.next();
		assertFalse(it.hasNext());
		assertEquals(new UnsignedInteger16(800), settings.getPropertyValue("DebugLevel"));
		// Only the selected property comes back, so FileName, which is left out of the select
		// list, is missing rather than present with a null value.
		assertNull(settings.getProperty("FileName"));
		// A filter that no instance matches gives an empty result, not an error.
		assertFalse(server.execQuery(ns, "SELECT * FROM WS_WBEMServerLogSettingData WHERE DebugLevel = 900", "WQL",
			TestServer.auth()).hasNext());
		// The path comes from the queried instance, so the refusal comes from the missing delete
		// operation and not from an unknown path.
		assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, assertThrows(WBEMException.class,
			() -> server.deleteInstance(settings.getObjectPath(), TestServer.auth())).getID());
	}
}
