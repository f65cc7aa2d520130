package com.ws.wbem.jserver;

import com.ws.wbem.jserver.services.JServerClasspathService;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMClass;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.Provider;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Finds the provider of a class: the Java class named by its Provider
 * qualifier, or else the repository. One provider instance serves every
 * class that names its Java class.
 */
class ProviderAdapterFactory
{
	private static final String CQN_PROVIDER = "Provider";
	private final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	private final ProviderClient mProviderClient;
	private final Map<String, Provider> mProviders = new HashMap<String, Provider>();

	ProviderAdapterFactory(ProviderClient client)
	{
		mProviderClient = client;
	}
	/**
	 * @param path The path of the class or of one of its instances.
	 * @param cc The class, or null to look it up.
	 */
	PullInstanceProvider getPullInstanceProvider(CIMObjectPath path, CIMClass cc) throws WBEMException
	{
		Provider provider = getProvider(path, cc);
		return (provider instanceof PullInstanceProvider) ? (PullInstanceProvider)provider
			: mProviderClient.getRepository();
	}
	PullAssociatorProvider getPullAssociatorProvider(CIMObjectPath path, CIMClass cc) throws WBEMException
	{
		Provider provider = getProvider(path, cc);
		return (provider instanceof PullAssociatorProvider) ? (PullAssociatorProvider)provider
			: mProviderClient.getRepository();
	}
	IndicationProvider getCIMIndicationProvider(CIMClass cc) throws WBEMException
	{
		Provider provider = getProvider(cc.getObjectPath(), cc);
		return (provider instanceof IndicationProvider) ? (IndicationProvider)provider : null;
	}
	/**
	 * Closes the providers created here; services are closed by the service list.
	 */
	synchronized void shutdown()
	{
		for(Provider provider : mProviders.values())
		{
			if(provider instanceof JServerService)
				continue;
			try
			{
				provider.close();
			}
			catch(Exception e)
			{
				mLogger.log(Level.WARNING, "Exception closing provider " + provider.getClass().getName(), e);
			}
		}
		mProviders.clear();
	}
	/**
	 * @return The provider named by the class's Provider qualifier, or null
	 * when the repository serves the class.
	 */
	private synchronized Provider getProvider(CIMObjectPath path, CIMClass cc) throws WBEMException
	{
		if(null == cc)
		{
			try
			{
				cc = mProviderClient.getRepository().getClass(path, false, true);
			}
			catch(WBEMException e)
			{
				// The repository answers for an unknown class or namespace with the right error.
				return null;
			}
		}
		String className = (String)cc.getQualifierValue(CQN_PROVIDER);
		if(null == className)
			return null;
		Provider provider = mProviders.get(className);
		if(null == provider)
		{
			try
			{
				Class<?> cls = getClassLoader().loadClass(className);
				// A service (e.g. the object manager adapter service) serves its classes itself.
				provider = (Provider)JServerServiceAdapterFactory.findService(cls);
				if(null == provider)
				{
					provider = (Provider)cls.getConstructor().newInstance();
					provider.initialize(mProviderClient);
				}
			}
			catch(WBEMException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw WBEMOperationErrors.getOtherFailureException(path, e, null,
					"cannot load provider " + className);
			}
			mProviders.put(className, provider);
		}
		return provider;
	}
	/**
	 * @return The class loader that holds the library paths, when the classpath service runs.
	 */
	private ClassLoader getClassLoader()
	{
		JServerClasspathService classpath = (JServerClasspathService)JServerServiceAdapterFactory.getService("Classpath");
		return (null != classpath) ? classpath.getClassLoader() : getClass().getClassLoader();
	}
}
