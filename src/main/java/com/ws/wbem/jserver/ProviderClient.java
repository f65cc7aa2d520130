package com.ws.wbem.jserver;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The handle that providers and services reach the server through. The
 * operations run inside the server, without authentication; the user and
 * session of the request being served are kept per thread.
 */
public class ProviderClient implements ProviderHandle
{
	private static final String PRINCIPAL = "javax.wbem.provider.Principal";
	private static final String SESSION_ID = "javax.wbem.provider.SessionID";
	private final JServer mServer;
	private final ThreadLocal<String[]> mThreadData = new ThreadLocal<String[]>();
	private CIMRepository mRepository;

	public ProviderClient(WBEMServer server)
	{
		mServer = (JServer)server;
	}
	/**
	 * Binds the user and the session of the current request to this thread.
	 */
	public void setThreadData(String user, String session)
	{
		mThreadData.set(new String[]{user, session});
	}
	/**
	 * @return The user ("javax.wbem.provider.Principal") or the session id
	 * ("javax.wbem.provider.SessionID") of this thread's request, else null.
	 */
	@Override
	public String getProperty(String name)
	{
		String[] data = mThreadData.get();
		if(null == data)
			return null;
		if(PRINCIPAL.equals(name))
			return data[0];
		return SESSION_ID.equals(name) ? data[1] : null;
	}
	public void setRepository(CIMRepository repository)
	{
		mRepository = repository;
	}
	/**
	 * @return The repository, the internal provider of static instances.
	 */
	public CIMRepository getRepository()
	{
		return mRepository;
	}
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList)
		throws WBEMException
	{
		return mServer.intenumInstances(path, true, propertyList);
	}
	@Override
	public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
		boolean includeQualifiers) throws WBEMException
	{
		return mServer.intenumClass(path, deep, localOnly, includeQualifiers);
	}
	@Override
	public CloseableIterator<CIMClass> associatorClasses(CIMObjectPath path, String assocClass,
		String resultClass, String role, String resultRole, boolean includeQualifiers) throws WBEMException
	{
		return mServer.intassociatorClasses(path, assocClass, resultClass, role, resultRole, includeQualifiers);
	}
	@Override
	public CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath path, String assocClass,
		String resultClass, String role, String resultRole, String[] propertyList) throws WBEMException
	{
		return mServer.intassociatorInstances(path, assocClass, resultClass, role, resultRole, propertyList);
	}
	@Override
	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException
	{
		return mServer.intgetInstance(path, propertyList);
	}
}
