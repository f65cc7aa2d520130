package com.ws.wbem.jserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the services of the service list under their names, so that providers find the
 * running service instances.
 */
public class JServerServiceAdapterFactory {

	private static final Map<String, JServerService> mServices = new ConcurrentHashMap<String, JServerService>();

	/**
	 * @param name the name of the service in the service list.
	 * @return the service registered under the name, or null when none is.
	 */
	public static Object getService(String name) {
		return mServices.get(name);
	}

	static void registerService(String name, JServerService service) {
		mServices.put(name, service);
	}

	/**
	 * @return the registered service that is an instance of the class, or null when none is.
	 */
	public static <T> T findService(Class<T> cls) {
		for (JServerService service : mServices.values()) {
			if (cls.isInstance(service))
				return cls.cast(service);
		}
		return null;
	}
}
