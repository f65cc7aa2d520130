package com.ws.wbem.jserver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The services of the service list, the resource com/ws/wbem/jserver/JServerServices.properties
 * (or the resource that the System property com.ws.jserver.services names): its key "services"
 * lists the service names in start order, and each name is a key whose value is the class of the
 * JServerService. Each service is registered under its name with JServerServiceAdapterFactory.
 */
class JServerServices {

	private static final String SERVICES_RESOURCE = "com/ws/wbem/jserver/JServerServices.properties";

	private final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	private final List<JServerService> mServices = new ArrayList<JServerService>();

	JServerServices() throws Exception {
		Properties list = new Properties();
		try (InputStream in = JServerServices.class.getClassLoader().getResourceAsStream(
				System.getProperty("com.ws.jserver.services", SERVICES_RESOURCE))) {
			list.load(in);
		}
		for (String name : list.getProperty("services").trim().split("\\s*,\\s*")) {
			JServerService service = (JServerService) Class.forName(list.getProperty(name).trim())
				.getDeclaredConstructor().newInstance();
			JServerServiceAdapterFactory.registerService(name, service);
			mServices.add(service);
		}
	}

	/**
	 * Initializes the services in the order of the list.
	 */
	void initialize(WBEMServer server, ProviderClient client, Logger logger) {
		for (JServerService service : mServices)
			service.initialize(server, client, logger);
	}

	/**
	 * Closes the services in the reverse order of the list; a failure is logged and the next
	 * service is closed.
	 */
	void close() {
		for (int i = mServices.size() - 1; i >= 0; i--) {
			JServerService service = mServices.get(i);
			try {
				service.close();
			} catch (Exception e) {
				mLogger.log(Level.SEVERE, "Exception closing service " + service.getClass().getName(), e);
			}
		}
	}

	/**
	 * @return the services of the list that deliver events.
	 */
	List<JServerEventService> getEventServices() {
		List<JServerEventService> result = new ArrayList<JServerEventService>();
		for (JServerService service : mServices) {
			if (service instanceof JServerEventService)
				result.add((JServerEventService) service);
		}
		return result;
	}
}
