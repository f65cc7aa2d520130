package com.ws.wbem.jserver;

/**
 * Creates the repository implementation named in the server's properties.
 */
class JServerRepositoryAdapterFactory
{
	/**
	 * @param className The class that implements CIMRepository; it needs a public no-arg constructor.
	 * @return A new, not yet initialized repository.
	 */
	static CIMRepository getAdapter(String className) throws Exception
	{
		return (CIMRepository)Class.forName(className).getConstructor().newInstance();
	}
}
