package com.ws.wbem.jserver;

/**
 * Creates the security plug-in named in jserver.properties.
 */
class JServerSecurityAdapterFactory {

	/**
	 * @param className the AuthService class, with a no-arg constructor.
	 * @return a new instance of the class.
	 */
	static AuthService getAdapter(String className) throws Exception {
		return (AuthService) Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
