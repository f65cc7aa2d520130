/*
 * Loads event services from a properties file named by a system property, starts the server,
 * delivers one event and checks that the listed service received that same object.
 */
package com.ws.wbem.jserver.services;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.ws.wbem.jserver.JServerEventService;
import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.WBEMServer;

import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.provider.ProviderHandle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Events go to the event services of the service list.
 */
class JServerServicesTest {

	/** An event service that keeps the last event. */
	public static class Events implements JServerEventService {
		/**
		 * Static so that the test can read what the server's own Events instance received, and it
		 * holds only the latest event.
		 */
		static CIMInstance mEvent;

		@Override
		public void initialize(WBEMServer server, ProviderHandle handle, Logger logger) {
		}

		@Override
		public void close() {
		}

		@Override
		public void reset() {
		}

		@Override
		public void deliverEvent(CIMInstance event, CIMInstance[] subscriptions) {
			mEvent = event;
		}
	}

	/**
	 * Stops the server once after all methods.
	 */
	@AfterAll
	static void stop() {
		TestServer.stop();
	}

	@Test
	void deliverEventReachesListedEventServices() throws Exception {
		// Set before the server starts, so that startup sees this service list.
		System.setProperty("com.ws.jserver.services", "com/ws/wbem/jserver/services/EventServices.properties");
		WBEMServer server = TestServer.start();
		CIMInstance event = new CIMInstance(new CIMObjectPath("CIM_InstCreation", "root/interop"), new CIMProperty<?>[0]);
		server.deliverEvent(event, new CIMInstance[0]);
		// The test checks identity, not just equality, so the service must receive the delivered
		// object itself.
		assertSame(event, Events.mEvent);
	}
}
