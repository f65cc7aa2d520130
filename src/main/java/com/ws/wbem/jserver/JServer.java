package com.ws.wbem.jserver;

import com.ws.logging.FailSafeLog;
import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.embed.RequestHandler;
import com.ws.wbem.jserver.utils.WBEMExecutor;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.Provider;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * This class is the main class of the Java server.
 */
class JServer implements WBEMServer 
{
	private final static String CQN_OUT					= "OUT";
	
	private final static String TRACE1_INITIALIZE_SERVICES_COMPLETED                  = "Initialize Services Completed.";	
	private final static String TRACE_PROVIDER_CALL										= "Calling {0} for {1}";
	private final static String TRACE_PROVIDER_RETURN									= "{0} for {1} returned.";
	private final static int DEFAULT_ITERATOR_TIMEOUT									= 30;
	private static CIMRepository mRepository;
	private AuthService mSecurityService;
	private final Logger mLogger;
	private final ProviderClient mProviderClient;
	private final ProviderAdapterFactory mProvFactory;
	private JServerServices mServices;
	private final PullOperations mPullOperations;
	private final ExecutorService mExecutor;
	private URLClassLoader dynClassLoader;
	private final int mMaxObjectForNonPull;

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Main CTOR for embedded containers
	 */
	public JServer(JServerProperties props)throws Exception
	{
		this(JServerProperties.getPropertiesDirectory(), 
			JServerProperties.getRepositoryDirectory(), 
			JServerProperties.getMaxNumberRequestThreads());
		
		ClassLoader loader = this.getClass().getClassLoader();
		if(URLClassLoader.class.isAssignableFrom(loader.getClass()))
			dynClassLoader = (URLClassLoader)loader;
		
		initializeServices();
		if(JServerSettings.isEmbedded())
		{
			ProtocolParsers parsers = new ProtocolParsers();
			if(null != parsers)
			{
				ProtocolParsers.Parser[] parserArray = parsers.getParsers();
				if(parserArray.length < 1)
				{
					mServices.close();
					mServices = null;
					mSecurityService.close();
					mSecurityService = null;
					throw new Exception("No embedded protocol parsers found");
				}
				for(ProtocolParsers.Parser parser : parserArray)
				{
					RequestHandler handler = parser.getRequestHandler(this);
					JServerSettings.getEmbeddedData().
						setParser(handler.getHandlerName(), handler);
				}
			}
		}
	}
	/**
	 * Base constructor takes the repository and properties directory data
	 * @param propDir The directory where the properties files are.
	 * @param repDir The directory where the repository data files are stored.
	 * @param maxRequests The requested maximum number of request threads.
	 * @throws Exception If the Server or components can not be created.
	 */
	protected JServer(String propDir, String repDir, String maxRequests)
		throws Exception
	{
		JServerTrace.initTrace();
		mLogger = Logger.getLogger("com.ws.wbem.jserver");
		
		// Use the larger of the configured and the passed in request thread count.
		String max = JServerProperties.getMaxNumberRequestThreads();
		int maxReqs = Integer.parseInt((null != max) ? max : "100");
		try
		{
			int constr = Integer.parseInt(maxRequests);
			if(constr > maxReqs)
				maxReqs = constr;
		}
		catch(NumberFormatException e)
		{
			LogRecord rec = new LogRecord(Level.WARNING, 
								"Unable to parse number of request threads {0}, defaulting to {1}");
			rec.setParameters(new Object[]{maxRequests, "100"});
			rec.setThrown(e);
			mLogger.log(rec);
		}
		
		mExecutor = new ThreadPoolExecutor(1, maxReqs, 
					20L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
					getProviderThreadFactory());
				
		// Register a shutdown hook so close is called on exit.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		mMaxObjectForNonPull = JServerProperties.getMaxObjectsPerNonPullRequest();
		mProviderClient = new ProviderClient(this);
		mPullOperations = new PullOperations();
		initializeRepository(propDir, repDir);
		mProvFactory = new ProviderAdapterFactory(mProviderClient);
	}
	@Override
	public CloseableIterator<CIMClass> associatorClasses(CIMObjectPath path,
								 				String assocClass, 
								 				String resultClass, 
								 				String role,
								 				String resultRole, 
								 				boolean includeQualifiers, 
								 				WBEMServerAuthentication auth) throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.ASSOCIATORCLASSES);
			return intassociatorClasses(path, assocClass,
				resultClass, role, resultRole, includeQualifiers);	
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.ASSOCIATORCLASSES);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.ASSOCIATORCLASSES);
			if(ex.getCause() instanceof WBEMException)
				throw (WBEMException)ex.getCause();
			
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.ASSOCIATORCLASSES, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath path, 
							String assocClass,
							String resultClass, 
							String role,
							String resultRole, 
							String[] propList, 
							WBEMServerAuthentication auth)
			throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.ASSOCIATORS);
			return intassociatorInstances(path, assocClass, 
						resultClass, role, resultRole, 
						propList);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.ASSOCIATORS);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.ASSOCIATORS);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.ASSOCIATORS, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public EnumerateResponse<CIMInstance> associators(CIMObjectPath path, String assocClass, 
									  String resultClass,
									  String role, 
									  String resultRole, 
									  String[] propList, 
									  String filterQueryLanguage, 
									  String filterQuery,
									  UnsignedInteger32 operationTimeout,
									  boolean continueOnError,
									  UnsignedInteger32 maxObjectCount,
									  WBEMServerAuthentication auth) 
			throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.OPENASSOCIATORS);
			return intassociators(path, assocClass, 
						resultClass, role, resultRole, propList, 
						filterQueryLanguage, filterQuery, 
						operationTimeout, continueOnError, 
						maxObjectCount);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.OPENASSOCIATORS);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.OPENASSOCIATORS);
			if(ex.getCause() instanceof WBEMException)
				throw (WBEMException)ex.getCause();
			
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.OPENASSOCIATORS, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	
	/**
	 * Authenticate the user and authorize the operation <em>before</em>
	 * continuing, then bind the user and session to the current thread.
	 * @param authentication
	 * @param path
	 * @param operation
	 * @return The session id from the server side of the operation.
	 * @throws javax.wbem.WBEMException
	 */
	private String authenticateThenAuthorize(WBEMServerAuthentication authentication,
				CIMObjectPath path, WBEMOperation operation)
			throws WBEMException
	{
		mProviderClient.setThreadData(null, null);
		String sessID = mSecurityService.authenticate(authentication.getSubject(), 
														authentication.getHost());
				mSecurityService.authorizeRequest(
					authentication.getSubject(),
					operation.getName(),
					sessID,
					path);
		mProviderClient.setThreadData(authentication.getUserName(), sessID);
		
		return sessID;
	}
	private void checkMemory(CIMObjectPath path,
			WBEMOperation operation, String destination) throws WBEMException 
	{
		Runtime rt = Runtime.getRuntime();
		mLogger.fine("Check Memory called");
		mLogger.log(Level.FINE, "FREE MEMORY {0}", rt.freeMemory());
		mLogger.log(Level.FINE, "TOTAL MEMORY {0}", rt.totalMemory());
		mLogger.log(Level.FINE, "MAX ALLOCATABLE MEMORY {0}", rt.maxMemory());
		if (rt.freeMemory() < 1000000) 
		{
			rt.gc();
			if (rt.freeMemory() < 1000000) 
			{
				mLogger.fine("Check Memory called");
				mLogger.log(Level.FINE, "FREE MEMORY {0}", rt.freeMemory());
				mLogger.log(Level.FINE, "TOTAL MEMORY {0}", rt.totalMemory());
				mLogger.log(Level.FINE, "MAX ALLOCATABLE MEMORY {0}", rt.maxMemory());
				if(rt.totalMemory() * 1.1 >= rt.maxMemory())
					throw WBEMOperationErrors.getWBEMServerExceedsLimitsException(path, operation, destination);

			}
		}		
	}
	protected void close() {
		if(mLogger != null)
			mLogger.info("Shutdown called!");
		if (mServices != null) 
		{
			mServices.close();
			mServices = null;	
		}
		try
		{
			if(mLogger != null)
				mLogger.info("Call close on all providers");
			mProvFactory.shutdown();			
		} 
		catch(Exception ex)
		{
			mLogger.log(Level.SEVERE, "Exception shutting down provider factories", ex);
		}
		try {
			if(mLogger != null)
				mLogger.info("Shutting down the log service");
			JServerTrace.close();
		} catch(Exception e) {
			FailSafeLog.failSafe(e);
		}
		try {
			if(null != mRepository)
				mRepository.shutdown();
		}catch(Exception e) {
			FailSafeLog.failSafe(e);
		}
		if(null != mSecurityService)
			mSecurityService.close();
		if(null != mExecutor)
			mExecutor.shutdownNow();
		// Close the class loader
		try
		{
			if(null != dynClassLoader)
				dynClassLoader.close();
		}catch(IOException ioe){}
		dynClassLoader = null;
	}
	@Override
	public void closeEnumeration(CIMObjectPath path, 
			String enumerationContext,
			WBEMServerAuthentication auth)
				throws WBEMException
	{
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.CLOSEENUMERATION);
			intCloseEnumeration(path, enumerationContext);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public void createClass(CIMClass cc, WBEMServerAuthentication auth) 
		throws WBEMException 
	{
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, cc.getObjectPath(), 
				WBEMOperation.CREATECLASS);
			checkMemory(cc.getObjectPath(), WBEMOperation.CREATECLASS, null);
			intCreateClass(cc);		
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public CIMObjectPath createInstance(CIMInstance instance, 
			WBEMServerAuthentication auth) throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, instance.getObjectPath(), 
				WBEMOperation.CREATEINSTANCE);
			checkMemory(instance.getObjectPath(), WBEMOperation.CREATEINSTANCE, null);
			return intCreateInstance(instance);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}			
	}
	@Override
	public void createQualifierType(CIMQualifierType<?> qt, WBEMServerAuthentication auth) 
		throws WBEMException 
	{
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, qt.getObjectPath(), 
				WBEMOperation.CREATEQUALIFIERTYPE);
			checkMemory(qt.getObjectPath(), WBEMOperation.CREATEQUALIFIERTYPE, null);
			intSetQualifierType(qt);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}		
	}
	/**
	 * Create or modify the instance.
	 *
	 * @param instance The instance to create.
	 * @param isModify Flag indicating if this is a modify or a create.
	 * @param propertyList The names of the properties to modify.
	 * @param validateInstance Validation flag; not used here.
	 *	
	 * @return Object path of the instance created or null if modify.
	 * @exception WBEMException If an error occurs.
	 */
	private CIMObjectPath csInstance(CIMInstance instance, boolean isModify, 
			String[] propertyList, boolean validateInstance) 
				throws WBEMException 
	{
		CIMObjectPath retobj = null;
		PullInstanceProvider provider = null;
		CIMObjectPath path = instance.getObjectPath();
		CIMClass cc = null;

		try
		{
			cc = intgetClass(path, false, true);
			retobj = null;
			try
			{
				provider = mProvFactory.getPullInstanceProvider(
							instance.getObjectPath(), cc);
			}
			catch(WBEMException we)
			{
				// Not really, if the class is derived from something not in CIMOM
				// then no provider registered under the defined name of the class.
				// However, it is really not an error.
				provider = null;				
			}
			if(null == provider)
			{
				Object[] args = new Object[]{cc.getName()};
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
					WSIStandardMessages.getMessage("ERROR_PROVIDER_NOT_REGISTERED", args),
					(isModify ? WBEMOperation.MODIFYINSTANCE :
						WBEMOperation.CREATEINSTANCE), 
					null);

			}
			if(mLogger.isLoggable(Level.INFO))
			{
				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL ,
					new Object[]{WBEMOperation.MODIFYINSTANCE, cc.getName()});
			}			
			
			if(isModify)
			{
				provider.modifyInstance(instance, propertyList);
				retobj = null;
			}
			else
			{
				retobj = provider.createInstance(instance);
				if(mLogger.isLoggable(Level.INFO))
				{
					mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN ,
						new Object[]{WBEMOperation.MODIFYINSTANCE, cc.getName()});
				}		
			}
		}
		catch(WBEMException ex)
		{
			logException(ex, (isModify ? WBEMOperation.MODIFYINSTANCE :
				WBEMOperation.CREATEINSTANCE));
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, (isModify ? WBEMOperation.MODIFYINSTANCE :
				WBEMOperation.CREATEINSTANCE));
			throw WBEMOperationErrors.getOtherFailureException(
				instance.getObjectPath(), 
				getUnderlyingCause(ex), 
				(isModify ? WBEMOperation.MODIFYINSTANCE :
					WBEMOperation.CREATEINSTANCE), 
				null);
		}
		return retobj;
	}
	@Override
	public void deleteClass(CIMObjectPath path, 
							WBEMServerAuthentication auth)
										throws WBEMException
	{		
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.DELETECLASS);
			intdeleteClass(path);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.DELETECLASS);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.DELETECLASS);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.DELETECLASS, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public void deleteInstance(CIMObjectPath path, 
							   WBEMServerAuthentication auth) throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.DELETEINSTANCE);
			intdeleteInstance(path);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.DELETEINSTANCE);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.DELETEINSTANCE);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.DELETEINSTANCE, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public void deleteQualifierType(CIMObjectPath path, WBEMServerAuthentication auth) 
		throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path,
				WBEMOperation.DELETEQUALIFIERTYPE);
			checkMemory(path, WBEMOperation.DELETEQUALIFIERTYPE, null);
			intdeleteQualifierType(path);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.DELETEQUALIFIERTYPE);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.DELETEQUALIFIERTYPE);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.DELETEQUALIFIERTYPE, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public void deliverEvent(CIMInstance event, CIMInstance[] subscriptions)
	{		
		mLogger.info("deliverEvent Called");
		for (JServerEventService svc : mServices.getEventServices())
		{			
			try
			{
				svc.deliverEvent(event, subscriptions);
			}
			catch(Throwable t)
			{
				// ignore anything that goes wrong calling
				// the deliverEvent
				mLogger.log(Level.WARNING, "Caught exception from EventService.deliverEvent", t);
			}
		}
	}
	@Override
	public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, 
												boolean deep, 
												boolean localOnly,
												boolean includeQualifiers,
												WBEMServerAuthentication auth) throws WBEMException
	{
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.ENUMERATECLASSES);
			return intenumClass(path, deep, localOnly, includeQualifiers);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath path, 
									 boolean deep, 
									 String[] propList,
									 String filterQueryLanguage,
									 String filterQuery,
									 UnsignedInteger32 operationTimeout,
									 boolean continueOnError,
									 UnsignedInteger32 maxObjectCount,
									 WBEMServerAuthentication auth) 
		throws WBEMException
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.OPENENUMERATEINSTANCES);
			return intenumInstances(path, deep,
						propList, filterQueryLanguage, filterQuery,
						operationTimeout, continueOnError, maxObjectCount);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.OPENENUMERATEINSTANCES);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.OPENENUMERATEINSTANCES);
			if(ex.getCause() instanceof WBEMException)
				throw (WBEMException)ex.getCause();
			
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.OPENENUMERATEINSTANCES, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, 
									 boolean deep, 
									 String[] propList,
									 WBEMServerAuthentication auth) 
		throws WBEMException
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.ENUMERATEINSTANCES);
			return intenumInstances(path, deep, propList);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.ENUMERATEINSTANCES);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.ENUMERATEINSTANCES);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.ENUMERATEINSTANCES, 
				auth.getHost());
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public CloseableIterator<CIMQualifierType<?>> enumQualifierTypes(CIMObjectPath path, WBEMServerAuthentication auth)
		throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.ENUMERATEQUALIFIERTYPES);
			return intenumQualifierTypes(path);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.ENUMERATEQUALIFIERTYPES);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.ENUMERATEQUALIFIERTYPES);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.ENUMERATEQUALIFIERTYPES, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, 
												  String query, 
												  String language, 
												  WBEMServerAuthentication auth)
											throws WBEMException
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, op, 
				WBEMOperation.EXECUTEQUERY);
			return intexecQuery(op, query, language);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.EXECUTEQUERY);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.EXECUTEQUERY);
			throw WBEMOperationErrors.getOtherFailureException(op, 
				getUnderlyingCause(ex), 
				WBEMOperation.EXECUTEQUERY, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
		
	}
	@Override
	public EnumerateResponse<CIMInstance> execQueryInstances(CIMObjectPath op,
			String query, String language, boolean includeQualifiers,
			UnsignedInteger32 operationTimeout, boolean continueOnError,
			UnsignedInteger32 maxObjectCount, CIMClass ccIn,
			WBEMServerAuthentication auth) 
			throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, op, 
				WBEMOperation.OPENQUERYINSTANCES);			
			return intExecQueryInstances(op, language, query, includeQualifiers, operationTimeout, 
					continueOnError, maxObjectCount, ccIn);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.OPENQUERYINSTANCES);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.OPENQUERYINSTANCES);
			if(ex.getCause() instanceof WBEMException)
				throw (WBEMException)ex.getCause();
			
			throw WBEMOperationErrors.getOtherFailureException(op, 
				getUnderlyingCause(ex), 
				WBEMOperation.OPENQUERYINSTANCES, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}	
	@Override
	public CIMClass getClass(CIMObjectPath path, 
							boolean localOnly, 
							boolean includeQualifiers,
							WBEMServerAuthentication auth) 
		throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.GETCLASS);
			CIMClass out = intgetClass(path, localOnly, includeQualifiers);
			mSecurityService.sessionCompleted(sessionID);
			return out;
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public IndicationProvider getIndicationProvider(CIMObjectPath op) throws WBEMException
	{
		CIMClass cimClass = intgetClass(op, false, true);
		return mProvFactory.getCIMIndicationProvider(cimClass);
	}
	@Override
	public CIMInstance getInstance(CIMObjectPath op, 
			String[] includeProps, 
			WBEMServerAuthentication auth) 
				throws WBEMException
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, op, 
				WBEMOperation.GETINSTANCE);
			CIMInstance instance = intgetInstance(op, includeProps);
			if(null != instance)
				return instance;
			
			throw WBEMOperationErrors.getInstanceNotFoundException(op, 
				WBEMOperation.GETINSTANCE, 
				null);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.GETINSTANCE);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.GETINSTANCE);
			throw WBEMOperationErrors.getOtherFailureException(op, 
				getUnderlyingCause(ex), 
				WBEMOperation.GETINSTANCE, 
				auth.getHost());
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath op,
            String context, 
            UnsignedInteger32 maxObjects,
            WBEMServerAuthentication auth) 
			throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, op, WBEMOperation.PULLINSTANCES);
			return intGetInstances(op, context, maxObjects);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath op,
            String context, 
            UnsignedInteger32 maxObjects,
            WBEMServerAuthentication auth) 
			throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, op, WBEMOperation.PULLINSTANCESWITHPATH);
			return intGetInstancesWithPath(op, context, maxObjects);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	private ThreadFactory getProviderThreadFactory()
	{
		ThreadFactory fact = null;
		String tfName = JServerProperties.getProviderThreadFactory();
		if(null != tfName)
		{
			try
			{
				fact = (ThreadFactory)Class.forName(tfName).newInstance();
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE, "Error loading custom ThreadFactory for providers, using default", t);
				fact = null;
			}
		}
		if(null == fact)
			fact = new DaemonThreadFactory();

		return fact;
	}	
	@Override
	public CIMQualifierType<?> getQualifierType(CIMObjectPath path, WBEMServerAuthentication auth) throws WBEMException
	{
		// Authenticate the user here and get the session id
		String sessionID = null;

		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.GETQUALIFIERTYPE);
			return intgetQualifierType(path);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.GETQUALIFIERTYPE);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.GETQUALIFIERTYPE);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), WBEMOperation.GETQUALIFIERTYPE, null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	private Throwable getUnderlyingCause(Throwable e)
	{
		Throwable cause = e;
		while(null != cause.getCause())
		{
			cause = cause.getCause();
			if(cause instanceof WBEMException)
				break;
		}
		return cause;
	}
	private void initializeRepository(final String propsDir, final String repDir) 
		throws Exception
	{
		try
		{
			mRepository = JServerRepositoryAdapterFactory.
				getAdapter(JServerProperties.getRepositoryAdapter());
			mRepository.init(repDir, mProviderClient);
		}
		catch(Exception ex)
		{
			FailSafeLog.failSafe(
				WSIStandardMessages.getMessage(
					"ERROR_CIMOM_REPOSITORY_INIT", null), ex, new Object[0]);
			throw ex;
		}
	}
	private void initializeServices() throws Exception 
	{

		mLogger.info("Starting J WBEM Server...");
		
		mSecurityService = JServerSecurityAdapterFactory.getAdapter(JServerProperties.getSecurityPlugin());

		mSecurityService.initialize(mProviderClient);
				
		mServices = new JServerServices();
		mServices.initialize(this, mProviderClient, mLogger);

		mLogger.info(TRACE1_INITIALIZE_SERVICES_COMPLETED);

	}	
	protected CloseableIterator<CIMClass> intassociatorClasses(CIMObjectPath path, String assocClass,
															String resultClass, String role,
															String resultRole, boolean includeQualifiers) 
		throws WBEMException
	{
		CloseableIterator<CIMClass> iterator = null;
		
		try
		{
			intgetClass(path, false, false);
		}
		catch(WBEMException e)
		{
			if(e.getID() == WBEMException.CIM_ERR_INVALID_NAMESPACE)
			{
				throw e;
			}
			else
			{
				List<CIMClass> l = Collections.emptyList();
				return new CloseableAddableIterator<CIMClass>(l);
			}
		}
		
		if(mLogger.isLoggable(Level.INFO))
		{
			mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
				new Object[]{WBEMOperation.ASSOCIATORCLASSES, assocClass});
			
			if(mLogger.isLoggable(Level.FINE))
			{
				mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1},"
					+ " ResultRole: {2}, ResultClass: {3}", 
					new Object[]{WBEMOperation.ASSOCIATORCLASSES, role, resultRole, resultClass});
			}
		}
		iterator = mRepository.associatorClasses(path, assocClass, resultClass, 
					role, resultRole, includeQualifiers);

		if(mLogger.isLoggable(Level.INFO))
		{
			mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
				new Object[]{WBEMOperation.ASSOCIATORCLASSES, assocClass});
		}
		
		return iterator;
	}
	protected CloseableIterator<CIMInstance> intassociatorInstances(CIMObjectPath path, String assocClass,
													 String resultClass, String role,
													 String resultRole, String[] propList) 
		throws WBEMException
	{
		CloseableAddableIterator<CIMInstance> out = 
			new CloseableAddableIterator<CIMInstance>(5L, mMaxObjectForNonPull);
		ProcessOldStyleProviderRequest pr = new ProcessOldStyleProviderRequest(
			out, path, assocClass, resultClass, role, resultRole, propList);
		
		mExecutor.execute(pr);

		return out;
	}
	protected EnumerateResponse<CIMInstance> intassociators(
		CIMObjectPath path, 
		String assocClass,
		String resultClass, 
		String role, 
		String resultRole, 
		String[] propList, 
		String filterQueryLanguage, 
		String filterQuery,
		UnsignedInteger32 operationTimeout, 
		boolean continueOnError,  
		UnsignedInteger32 maxObjectCount)
			throws WBEMException 
	{		
		//
		//	We have no function to deal with this in the provider, so just
		//	do the best we can !!!
		//	
		if(continueOnError)
		{
			throw WBEMOperationErrors.getContinuationOnErrorNotSupportedException(
				path, WBEMOperation.OPENASSOCIATORS, null);
		}
		
		validateTimeout(operationTimeout, path, WBEMOperation.OPENASSOCIATORS);
		// Now call the provider.
		if(null == path || path.getKeys() == null || path.getKeys().length == 0)
			return new EnumerateResponse<CIMInstance>(null, null, true);
		PullAssociatorProvider pullProvider = null;
		CloseableAddableIterator<CIMInstance> out = new CloseableAddableIterator<CIMInstance>(5L);
		ArrayList<Callable<Boolean>> callList = new ArrayList<Callable<Boolean>>(); 
		CloseableIterator<CIMClass> iter = mRepository.referenceClasses(
			path, assocClass, role, resultClass, true);
		while(iter.hasNext())
		{
			CIMClass cimClass = iter.next();
			CIMObjectPath assocName = new CIMObjectPath(
				path.getScheme(), 
				path.getHost(), 
				path.getPort(), 
				path.getNamespace(), 
				cimClass.getName(), 
				null);

			pullProvider = null;
			try
			{
				pullProvider = mProvFactory.getPullAssociatorProvider(cimClass.getObjectPath(), cimClass);
			}
			catch(WBEMException we)
			{
				logException(we, WBEMOperation.OPENASSOCIATORS);
				throw WBEMOperationErrors.getOtherFailureException(
					cimClass.getObjectPath(), we, WBEMOperation.OPENASSOCIATORS, null);				
			}
			
			if(null !=pullProvider)
			{
				callList.add(new AssociatorsThread(assocName, path, resultClass, 
				    role, resultRole, propList, 
				    filterQueryLanguage, filterQuery, 
				    continueOnError, pullProvider, out));
			}
		}
		
		processCallList(path, callList, out, WBEMOperation.OPENASSOCIATORS);
		
		return this.mPullOperations.openInstanceWithPathEnumeration(out, 
			maxObjectCount, (null != operationTimeout) ? 
			operationTimeout : new UnsignedInteger32(DEFAULT_ITERATOR_TIMEOUT));
	}		
	/**
	 * Close the pull enumeration identified by the context.
	 * @param path
	 * @param context
	 */
	protected void intCloseEnumeration(CIMObjectPath path, String context)
		throws WBEMException
	{
		mPullOperations.closeEnumeration(path, context);
	}
	void intCreateClass(CIMClass cls) throws WBEMException 
	{	
		try
		{
			mRepository.createClass(cls);
		}
		catch(WBEMException e)
		{
			logException(e, WBEMOperation.CREATECLASS);
			throw e;
		}
		catch(Throwable e)
		{
			logException(e, WBEMOperation.CREATECLASS);
			throw WBEMOperationErrors.getOtherFailureException(
				cls.getObjectPath(), 
				getUnderlyingCause(e), 
				WBEMOperation.CREATECLASS, 
				null);
		}
	}
	protected CIMObjectPath intCreateInstance(CIMInstance instance) throws WBEMException 
	{
		return csInstance(instance, false, null, true);
	}
	void intdeleteClass(CIMObjectPath op) throws WBEMException
	{
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
				new Object[]{WBEMOperation.DELETECLASS, op.getObjectName()});
		
		mRepository.deleteClass(op);
		
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
				new Object[]{WBEMOperation.DELETECLASS, op.getObjectName()});
		
	}
	void intdeleteInstance(CIMObjectPath op) throws WBEMException
	{
		PullInstanceProvider provider = null;
		try
		{
			provider = mProvFactory.getPullInstanceProvider(op, null);
		}
		catch(WBEMException we)
		{
			logException(we, WBEMOperation.DELETEINSTANCE);
			throw WBEMOperationErrors.getOtherFailureException(
				op, we, WBEMOperation.DELETEINSTANCE, null);
		}
		
		if(null != provider)
		{
			if(mLogger.isLoggable(Level.INFO))
				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
					new Object[]{WBEMOperation.DELETEINSTANCE, op.getObjectName()});
			
			provider.deleteInstance(op);
			
			if(mLogger.isLoggable(Level.INFO))
				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
					new Object[]{WBEMOperation.DELETEINSTANCE, op.getObjectName()});
		}
		else
		{
			throw WBEMOperationErrors.getOtherFailureException(op, 
				WSIStandardMessages.getMessage("ERROR_PROVIDER_NOT_REGISTERED",
					new Object[]{op.getObjectName()}), 
				WBEMOperation.DELETEINSTANCE, 
				null);
		}
	}
	protected void intdeleteQualifierType(CIMObjectPath op) throws WBEMException
	{
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
				new Object[]{WBEMOperation.DELETEQUALIFIERTYPE, op.getObjectName()});
		
		mRepository.deleteQualifierType(op);

		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
				new Object[]{WBEMOperation.DELETEQUALIFIERTYPE, op.getObjectName()});
	}
	protected CloseableIterator<CIMClass> intenumClass(CIMObjectPath op, 
												   boolean deep, 
												   boolean localOnly, 
												   boolean includeQualifiers) 
		throws WBEMException
	{
		mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
			new Object[]{WBEMOperation.ENUMERATECLASSES, op.getObjectName()});
		CloseableIterator<CIMClass> iterator = mRepository.enumerateClasses(op, 
				deep, 
				localOnly,
				includeQualifiers);
		
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
				new Object[]{WBEMOperation.ENUMERATECLASSES, op.getObjectName()});
		
		return iterator;
	}
	protected CloseableIterator<CIMInstance> intenumInstances(final CIMObjectPath op, 
												boolean deep, 
												String[] propList)
											throws WBEMException
	{
		CloseableAddableIterator<CIMInstance> out = 
			new CloseableAddableIterator<CIMInstance>(5L, mMaxObjectForNonPull);
		ProcessOldStyleProviderRequest pr = new ProcessOldStyleProviderRequest(out, op, deep, propList);
		
		mExecutor.execute(pr);

		return out;
	}
	/**
	 * Open a pull enumeration of the instances of the class and its subclasses.
	 */
	protected EnumerateResponse<CIMInstance> intenumInstances(final CIMObjectPath op, 
									 boolean deep, 
									 String[] propList,
									 String filterQueryLanguage,
									 String filterQuery,
									 UnsignedInteger32 operationTimeout,
									 boolean continueOnError,
									 UnsignedInteger32 maxObjectCount)
		throws WBEMException
	{		
		//
		// For a stateless request to an old style provider, 
		// we have no function to deal with this in the provider, so just
		// do the best we can !!!
		//	
		if(continueOnError)
		{
			throw WBEMOperationErrors.getContinuationOnErrorNotSupportedException(
				op, WBEMOperation.OPENENUMERATEINSTANCES, null);
		}
		validateTimeout(operationTimeout, op, WBEMOperation.ENUMERATEINSTANCES);
		PullInstanceProvider pullProvider = null;
		
		// For a shallow enumeration, subclass instances are cut down to the properties of this class.
		ArrayList<String> tmpList = new ArrayList<String>();
		if(!deep)
		{
			CIMClass cc = intgetClass(op, false, false);
			CIMClassProperty[] props = cc.getProperties();
			for(CIMClassProperty prop : props)
				tmpList.add(prop.getName());
		}
		
		String[] deepPropList = new String[tmpList.size()];
		tmpList.toArray(deepPropList);
		
		CloseableIterator<CIMClass> iter = intenumClass(op, true, false, true);
		CloseableAddableIterator<CIMInstance> out = 
			new CloseableAddableIterator<CIMInstance>(5L, maxObjectCount.intValue());
		CIMObjectPath objectPath = null;
		
		ArrayList<Callable<Boolean>> callList = new ArrayList<Callable<Boolean>>(); 
		
		for(int i = 0;i == 0 || iter.hasNext(); i++)
		{
			objectPath = null;
			if( 0 == i)
				objectPath = op;
			else
				objectPath = iter.next().getObjectPath();
			pullProvider = null;
			try
			{
				pullProvider = mProvFactory.getPullInstanceProvider(objectPath, null);
			}
			catch(WBEMException we)
			{
				logException(we, WBEMOperation.ENUMERATEINSTANCES);
				throw WBEMOperationErrors.getOtherFailureException(
					objectPath, we, WBEMOperation.ENUMERATEINSTANCES, null);
			}
			
			if(null != pullProvider)
			{
				callList.add(new EnumerateInstancesThread(objectPath, deep, 
				    propList, deepPropList, 
				    filterQueryLanguage, filterQuery, 
				    continueOnError, pullProvider, out));
			}
		}
		
		processCallList(op, callList, out, WBEMOperation.ENUMERATEINSTANCES);
		
		return this.mPullOperations.openInstanceWithPathEnumeration(out, 
			maxObjectCount, 
			(null != operationTimeout) ? operationTimeout : new UnsignedInteger32(DEFAULT_ITERATOR_TIMEOUT));
	}
	protected CloseableIterator<CIMQualifierType<?>> intenumQualifierTypes(CIMObjectPath op) 
		throws WBEMException
	{
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
				new Object[]{WBEMOperation.ENUMERATEQUALIFIERTYPES, op.getObjectName()});
		
		CloseableIterator<CIMQualifierType<?>> iterator = mRepository.enumerateQualifierTypes(op);
		
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
				new Object[]{WBEMOperation.ENUMERATEQUALIFIERTYPES, op.getObjectName()});
		
		return iterator;
	}
	protected CloseableIterator<CIMInstance> intexecQuery(CIMObjectPath op, 
													  String query, 
	                                                  String language)
											           throws WBEMException
	{		
		WBEMQuery q = null;
		try
		{
			q = WBEMQueryLanguageFactory.getQuery(language);
		}
		catch(Exception e)
		{
			logException(e, WBEMOperation.EXECUTEQUERY);
			throw WBEMOperationErrors.getUnknownQueryLanguageException(op, 
				language, null, WBEMOperation.EXECUTEQUERY);
		}
		
		if(!q.initialize(query))
		{
			throw WBEMOperationErrors.getInvalidQueryException(op, language, query, 
				WBEMOperation.EXECUTEQUERY, null);
		}
		
		CIMObjectPath instanceOp = new CIMObjectPath(
									op.getScheme(), 
									op.getHost(), 
									op.getPort(),
									op.getNamespace(), 
									q.getFromClassName(), null);
		ArrayList<CIMInstance> results = new ArrayList<CIMInstance>();
		
		PullInstanceProvider pipro = null;
		Iterator<CIMInstance> tempResults = null;
		CIMObjectPath objectPath = null;
		
		CloseableIterator<CIMClass> iter = intenumClass(instanceOp, true, false, true);
		boolean nextIteration = false;
		for(int i = 0; iter.hasNext() || !nextIteration; i++)
		{
			pipro = null;
			objectPath = null;
			if(0 == i)
			{
				objectPath = instanceOp;
				nextIteration = true;
			}
			else
			{
				CIMObjectPath tmp = iter.next().getObjectPath();
				// Get the key values from the input object path.
				objectPath = new CIMObjectPath(tmp.getScheme(), 
						tmp.getHost(), tmp.getPort(), tmp.getNamespace(), 
						tmp.getObjectName(), instanceOp.getKeys());
			}
			
			try
			{
				pipro = mProvFactory.getPullInstanceProvider(objectPath, null);
			}
			catch(WBEMException we)
			{
				logException(we, WBEMOperation.EXECUTEQUERY);
				throw WBEMOperationErrors.getOtherFailureException(
					objectPath, we, WBEMOperation.EXECUTEQUERY, null);
			}
			if(null != pipro)
			{
				if(mLogger.isLoggable(Level.INFO))
				{
					mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
						new Object[]{WBEMOperation.EXECUTEQUERY, objectPath.getObjectName()});
					if(mLogger.isLoggable(Level.FINE))
					{
						mLogger.log(Level.FINE, "Parameters passed to {0}: ObjectPath:"
							+ " {1}, Query: {2}, QueryLanguage: {3}", 
							new Object[]{WBEMOperation.EXECUTEQUERY, objectPath, query, language});
					}
				}
				
				tempResults = pipro.execQuery(objectPath, query, language);
				
				if(mLogger.isLoggable(Level.INFO))
					mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
						new Object[]{WBEMOperation.EXECUTEQUERY, objectPath.getObjectName()});	
			}
			if(null != tempResults)
			{
				while(tempResults.hasNext())
					results.add(tempResults.next());	
			}
		}
		
		return new CloseableAddableIterator<CIMInstance>(results);
	}
	public EnumerateResponse<CIMInstance> intExecQueryInstances(
			CIMObjectPath op, String language, String query,
			boolean includeQualifiers,
			UnsignedInteger32 operationTimeout, boolean continueOnError,
			UnsignedInteger32 maxObjectCount, CIMClass ccIn) 
			throws WBEMException 
	{
		throw WBEMOperationErrors.getOperationNotSupportedByWBEMServerException(
			op, WBEMOperation.OPENQUERYINSTANCES, null);
	}
	protected CIMClass intgetClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers) 
		throws WBEMException 
	{
		try
		{
			if(mLogger.isLoggable(Level.INFO))
				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
					new Object[]{WBEMOperation.GETCLASS, path.getObjectName()});
	
			CIMClass out = mRepository.getClass(path, localOnly, includeQualifiers);
			
			if(mLogger.isLoggable(Level.INFO))
				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
					new Object[]{WBEMOperation.GETCLASS, path.getObjectName()});
			
			return out;
		}
		catch(WBEMException e)
		{
			logException(e, WBEMOperation.GETCLASS);
			throw e;
		}
		catch(Throwable e)
		{
			logException(e, WBEMOperation.GETCLASS);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(e), 
				WBEMOperation.GETCLASS, 
				null);
		}
	}
	protected CIMInstance intgetInstance(CIMObjectPath op, String[] includeProps) 
		throws WBEMException 
	{
		PullInstanceProvider provider = null;
		try
		{
			provider = mProvFactory.getPullInstanceProvider(op, null);
		}
		catch(WBEMException we)
		{
			// Not really, if the class is derived from something not in CIMOM
			// then no provider registered under the defined name of the class.
			// However, it is really not an error.
			provider = null;
		}
		if(null != provider)
		{
			if(mLogger.isLoggable(Level.INFO))
			{
				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
					new Object[]{WBEMOperation.GETINSTANCE, op.getObjectName()});
				if(mLogger.isLoggable(Level.FINE))
				{
					mLogger.log(Level.FINE, "Parameters passed to {0}: ObjectPath: {1},"
						+ " PropertyList: {2}",  new Object[]{WBEMOperation.GETINSTANCE,
							op.getObjectName(), Arrays.toString(includeProps)});
				}
			}
			CIMInstance instance = provider.getInstance(op, includeProps);
			
			if(mLogger.isLoggable(Level.INFO))
				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
					new Object[]{WBEMOperation.GETINSTANCE, op.getObjectName()});
			
			return instance;
		}
		else
		{
			throw WBEMOperationErrors.getOtherFailureException(op, 
				WSIStandardMessages.getMessage("ERROR_PROVIDER_NOT_REGISTERED",
					new Object[]{op.getObjectName()}), 
				WBEMOperation.GETINSTANCE, 
				null);
		}
	}
	public EnumerateResponse<CIMInstance> intGetInstances(CIMObjectPath op,
            String context, UnsignedInteger32 maxObjects) 
			throws WBEMException 
	{
		return this.mPullOperations.getMaxObjects(op, context, 
			maxObjects, OperationIteratorType.INSTANCE);
	}
	public EnumerateResponse<CIMInstance> intGetInstancesWithPath(CIMObjectPath op,
            String context, UnsignedInteger32 maxObjects) 
			throws WBEMException 
	{
		return this.mPullOperations.getMaxObjects(op, context, 
			maxObjects, OperationIteratorType.INSTANCEWITHPATH);
	}
	protected CIMQualifierType<?> intgetQualifierType(CIMObjectPath path) throws WBEMException
	{
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
				new Object[]{WBEMOperation.GETQUALIFIERTYPE, path.getObjectName()});
		
		CIMQualifierType<?> qType = mRepository.getQualifierType(path);
		
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
				new Object[]{WBEMOperation.GETQUALIFIERTYPE, path.getObjectName()});
		
		return qType;
	}
	/**
	 * Process the method call here.
	 *
	 * @param path The objectpath.
	 * @param methodName The method to call.
	 * @param inArgs The in parameters.
	 * @param outArgList The output parameters.
	 * @return The return value of the method.
	 * @exception WBEMException If an error occurs.
	 */	
	Object intinvokeMethod(CIMObjectPath path, String methodName,
						 CIMArgument<?>[] inArgs, ArrayList<CIMArgument<?>> outArgList)
			throws WBEMException
	{
		try
		{
			if((null == path) || (null == path.getObjectName()))
			{
				// Return instance not found as there is no CIMObjectPath
				throw WBEMOperationErrors.getInstanceNotFoundException(
								path,
								WBEMOperation.INVOKEMETHOD,
								methodName);
			}
			CIMClass cc = intgetClass(path, false, true);
			CIMMethod meth = cc.getMethod(methodName.substring(
					methodName.indexOf(".") +1, methodName.length()));
	
			if(meth == null)
			{
				// Invalid method on a class.
				throw WBEMOperationErrors.getNoSuchMethodException(path, methodName, 
					WBEMOperation.INVOKEMETHOD);
			}
	
			int outCount = 0;
			CIMParameter[] params = meth.getParameters();
			for(CIMParameter param : params)
			{
				// Count the parameters flagged as OUT.
				CIMQualifier qual = param.getQualifier(CQN_OUT);
				if(isTrueQual(qual))
					outCount++;
			}
	
			CIMArgument[] out = new CIMArgument[outCount];
			if(mLogger.isLoggable(Level.INFO))
			{
				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
					new Object[]{WBEMOperation.INVOKEMETHOD, cc.getName()});
				if(mLogger.isLoggable(Level.FINE))
				{
					mLogger.log(Level.FINE, "Parameters passed to {0}: Method:"
						+ " {1}, IN Arguments: {2}", 
						new Object[]{WBEMOperation.INVOKEMETHOD, methodName, 
							Arrays.toString(inArgs)});
				}
			}
			
			PullInstanceProvider pipr = null;
			try
			{
				pipr = mProvFactory.getPullInstanceProvider(path, cc);
			}
			catch(WBEMException we)
			{
				logException(we, WBEMOperation.INVOKEMETHOD);
				throw WBEMOperationErrors.getOtherFailureException(path, 
					getUnderlyingCause(we), 
					WBEMOperation.INVOKEMETHOD, 
					null);				
			}
			
			Object retobj = pipr.invokeMethod(path, methodName, inArgs, out);
			
			if(mLogger.isLoggable(Level.INFO))
				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
					new Object[]{WBEMOperation.INVOKEMETHOD, cc.getName()});
			
			for(CIMArgument arg : out)
				outArgList.add(arg);
			
			return retobj;
		}
		catch(WBEMException ex)
		{
			logException(ex, WBEMOperation.INVOKEMETHOD);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.INVOKEMETHOD);
			throw WBEMOperationErrors.getOtherFailureException(path, 
							getUnderlyingCause(ex), 
							WBEMOperation.INVOKEMETHOD, 
							null);
		}
	}
	protected void intModifyClass(CIMClass cls) throws WBEMException 
	{
		try
		{
			//
			//	The class must exist; only the local members and
			//	qualifiers of the caller's class are written.
			//	
			intgetClass(cls.getObjectPath(), false, true);
			CIMClass modCls = cls.filterProperties(true, true);
		
			//	Verify that this class is not being superclassed
			CloseableIterator<CIMClass> iter = 
				intenumClass(cls.getObjectPath(), true, false, false);
			if(iter.hasNext())
			{
				throw WBEMOperationErrors.getClassHasSubClassesException(
						cls.getObjectPath(), WBEMOperation.MODIFYCLASS, null);
			}
		
			//	Verify that this class is not being instantiated
			Iterator<?> iter1 =
				mRepository.enumerateInstances(cls.getObjectPath(), new String[]{}, null, null, false);
			if(iter1.hasNext())
			{
				throw WBEMOperationErrors.getClassHasInstancesException(
						cls.getObjectPath(), WBEMOperation.MODIFYCLASS, null);
			}
		
			if(mLogger.isLoggable(Level.INFO))
			{
				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
					new Object[]{WBEMOperation.MODIFYCLASS, cls.getName()});
				if(mLogger.isLoggable(Level.FINE))
				{
					mLogger.log(Level.FINE, "Parameters for {0}: New Class: {1}", 
						new Object[]{WBEMOperation.MODIFYCLASS, cls});
				}
			}
		
			//	Perform the modification of this class to the repository
			mRepository.modifyClass(modCls);
			
			if(mLogger.isLoggable(Level.INFO))
				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
					new Object[]{WBEMOperation.MODIFYCLASS, cls.getName()});	
		}
		catch(WBEMException e)
		{
			logException(e, WBEMOperation.MODIFYCLASS);
			throw e;	
		}
		catch(Throwable e)
		{
			logException(e, WBEMOperation.MODIFYCLASS);
			throw WBEMOperationErrors.getOtherFailureException(cls.getObjectPath(), 
				getUnderlyingCause(e), 
				WBEMOperation.MODIFYCLASS, 
				null);
		}
	}
	protected void intModifyInstance(CIMInstance newInstance, String[] propertyList, 
			boolean validateInstance) 
		throws WBEMException 
	{
		csInstance(newInstance, true, propertyList, validateInstance);
	}
	protected CloseableIterator<CIMClass> intreferenceClasses(CIMObjectPath path, String assocClass,
														   String role, boolean includeQualifiers)	
		throws WBEMException 
	{
		// Check to see we have path.

		try
		{
			intgetClass(path, false, false);
		}
		catch(WBEMException e)
		{
			logException(e, WBEMOperation.REFERENCECLASSES);

			// if anything other than invalid namespace return an empty iterator.
			if(WBEMException.CIM_ERR_INVALID_NAMESPACE == e.getID())
				throw e;
			else
			{
				return new CloseableAddableIterator<CIMClass>(Collections.<CIMClass>emptyList());
			}						
		}

		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
				new Object[]{WBEMOperation.REFERENCECLASSES, path.getObjectName()});
		
		CloseableIterator<CIMClass> iterator = mRepository.referenceClasses(path, 
			assocClass, role, "", includeQualifiers);
		
		if(mLogger.isLoggable(Level.INFO))
			mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
				new Object[]{WBEMOperation.REFERENCECLASSES, path.getObjectName()});	
		
		return iterator;
	}
	protected CloseableIterator<CIMInstance> intreferenceInstances(CIMObjectPath path, 
													String assocClass,
													String role, 
													String[] propList) 
		throws WBEMException
	{
		CloseableAddableIterator<CIMInstance> out = 
			new CloseableAddableIterator<CIMInstance>(5L, mMaxObjectForNonPull);
		ProcessOldStyleProviderRequest pr = new ProcessOldStyleProviderRequest(
			out, path, assocClass, role, propList);
		
		mExecutor.execute(pr);

		return out;
	}
	protected EnumerateResponse<CIMInstance> intreferences(CIMObjectPath path, 
			String assocClass,
		    String role, 
		    String[] propList, 
		    String filterQueryLanguage,
			String filterQuery, 
			UnsignedInteger32 operationTimeout,
			boolean continueOnError,
			UnsignedInteger32 maxObjectCount)
		throws WBEMException
	{
		if(continueOnError)
		{
			throw WBEMOperationErrors.getContinuationOnErrorNotSupportedException(
				path, WBEMOperation.OPENREFERENCES, null);
		}
		validateTimeout(operationTimeout, path, WBEMOperation.OPENREFERENCES);
		if(null == path || path.getKeys() == null || path.getKeys().length == 0)
		{
			throw WBEMOperationErrors.getInstanceNotFoundException(path, 
				WBEMOperation.OPENREFERENCES, null);			
		}
		CloseableAddableIterator<CIMInstance> out = 
			new CloseableAddableIterator<CIMInstance>(5L);
		ArrayList<Callable<Boolean>> callList = new ArrayList<Callable<Boolean>>();
		PullAssociatorProvider pullProvider = null;
		Iterator<CIMClass> iter = 
			mRepository.referenceClasses(path, assocClass, role, "", true);		
		while(iter.hasNext())
		{
			pullProvider = null;
			CIMClass cimClass = iter.next();
			try
			{
				pullProvider = mProvFactory.getPullAssociatorProvider(
					cimClass.getObjectPath(), null);
			}
			catch(WBEMException we)
			{
				throw WBEMOperationErrors.getOtherFailureException(
					cimClass.getObjectPath(), we, WBEMOperation.OPENREFERENCES, null);  
			}
			
			if(null !=pullProvider)
			{
				callList.add(new ReferencesThread(cimClass.getObjectPath(), 
						path, role, propList, filterQueryLanguage, filterQuery, 
						continueOnError, pullProvider, out));
			}
		}

		processCallList(path, callList, out, WBEMOperation.OPENREFERENCES);
		
		return this.mPullOperations.openInstanceWithPathEnumeration(out, 
			maxObjectCount, 
			(null != operationTimeout) ? operationTimeout : new UnsignedInteger32(DEFAULT_ITERATOR_TIMEOUT));
	}			
	protected void intSetQualifierType(CIMQualifierType<?> qType) throws WBEMException 
	{
		CIMQualifierType<?> qt = null;

		try
		{
			qt = mRepository.getQualifierType(qType.getObjectPath());
		}
		catch(WBEMException e)		
		{
			logException(e, WBEMOperation.CREATEQUALIFIERTYPE);
			// not found, so create it
			if(e.getID() == WBEMException.CIM_ERR_NOT_FOUND)
			{
				if(mLogger.isLoggable(Level.INFO))
				{
					mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
						new Object[]{WBEMOperation.CREATEQUALIFIERTYPE, qType.getName()});
					if(mLogger.isLoggable(Level.FINE))
					{
						mLogger.log(Level.FINE, "Parameters passed to {0}, Qualifier: {1}", 
							new Object[]{WBEMOperation.CREATEQUALIFIERTYPE, qType});
					}
				}
				
				mRepository.createQualifierType(qType);
				
				if(mLogger.isLoggable(Level.INFO))
					mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
						new Object[]{WBEMOperation.CREATEQUALIFIERTYPE, qType.getName()});
				
				return;
			}else {
				throw e;
			}
		}
		if((qt != null) && !qt.equals(qType))
		{
			mRepository.modifyQualifierType(qType);
		}
	}
	@Override
	public Object invokeMethod(CIMObjectPath opIn, 
			String methodNameIn, 
			CIMArgument<?>[] argsIn, 
			ArrayList<CIMArgument<?>> outArgListIn,
			WBEMServerAuthentication auth) throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, opIn, 
				WBEMOperation.INVOKEMETHOD);
			return intinvokeMethod(opIn, methodNameIn, argsIn, outArgListIn);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}		
	/**
	 * Is this a true qualifier to represent an out parameter?
	 *
	 * @param q The qualifier to check.
	 * @return True if the qualifier exists and its value is null or true
	 */
	private boolean isTrueQual(final CIMQualifier<?> q)
	{
		if(q == null)
			return false;

		Object o = q.getValue();
		if((o == null) || o.equals(Boolean.TRUE))
		{
			return true;
		}

		return false;
	}
	private void logException(Throwable e, WBEMOperation op)
	{
		mLogger.log(Level.SEVERE, 
			"Received exception when executing "+op.getName(), e);
	}
	@Override
	public void modifyClass(CIMClass cls, WBEMServerAuthentication auth) 
		throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, cls.getObjectPath(), 
				WBEMOperation.MODIFYCLASS);
			checkMemory(cls.getObjectPath(), WBEMOperation.MODIFYCLASS, null);
			if(mLogger.isLoggable(Level.INFO))
			{
				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
					new Object[]{WBEMOperation.MODIFYCLASS, cls.getName()});
				if(mLogger.isLoggable(Level.FINE))
				{
					mLogger.log(Level.FINE, "Parameters passed to {0}: ObjectPath:"
						+ " {1}, Class: {2}", 
						new Object[]{WBEMOperation.MODIFYCLASS, cls.getObjectPath(), cls});	
				}
			}
			
			intModifyClass(cls);
			
			if(mLogger.isLoggable(Level.INFO))
				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
					new Object[]{WBEMOperation.MODIFYCLASS, cls.getName()});
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public void modifyInstance(CIMInstance inst, String[] properties, 
			WBEMServerAuthentication auth) throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, inst.getObjectPath(), 
				WBEMOperation.MODIFYINSTANCE);
			checkMemory(inst.getObjectPath(), WBEMOperation.MODIFYINSTANCE, null);
			intModifyInstance(inst, properties, true);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public void modifyQualifierType(CIMQualifierType<?> qType, WBEMServerAuthentication auth) 
		throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, qType.getObjectPath(), 
				WBEMOperation.MODIFYQUALIFIERTYPE);
			checkMemory(qType.getObjectPath(), WBEMOperation.MODIFYQUALIFIERTYPE, null);
			intSetQualifierType(qType);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	private void processCallList(CIMObjectPath path, ArrayList<Callable<Boolean>> callList, 
		CloseableAddableIterator<?> out, WBEMOperation op)
	{
		boolean closed = true;
		try
		{
			if(callList.size() > 0)
			{
				mExecutor.execute(new WBEMExecutor(mExecutor, callList, out));
				closed = false;
			}
		}
		finally
		{
			if(closed)
				out.done();
		}
		
	}
	@Override
	public CloseableIterator<CIMClass> referenceClasses(CIMObjectPath path,
							String assocClass, 
							String role, 
							boolean includeQualifiers, 
							WBEMServerAuthentication auth) throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.REFERENCECLASSES);
			return intreferenceClasses(path, assocClass, role, includeQualifiers);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.REFERENCECLASSES);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.REFERENCECLASSES);
			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), WBEMOperation.REFERENCECLASSES, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	@Override
	public CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath op, 
											String assocClass,
											String role, 
											String[] props,
											WBEMServerAuthentication auth)
			throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, op, 
				WBEMOperation.REFERENCES);
			return intreferenceInstances(op, assocClass, role, props);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.REFERENCES);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.REFERENCES);
			throw WBEMOperationErrors.getOtherFailureException(op, 
				getUnderlyingCause(ex), 
				WBEMOperation.REFERENCES, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
		
	}
	@Override
	public EnumerateResponse<CIMInstance> references(CIMObjectPath path, 
			String assocClass, 
			String role,
		    String[] propertyList, 
		    String filterQueryLanguage, 
		    String filterQuery, 
			UnsignedInteger32 operationTimeout, 
			boolean continueOnError, 
			UnsignedInteger32 maxObjectCount,
			WBEMServerAuthentication auth) 
		throws WBEMException 
	{
		// Authenticate the user here and get the session id
		String sessionID = null;
		try
		{
			sessionID = authenticateThenAuthorize(auth, path, 
				WBEMOperation.OPENREFERENCES);
			return intreferences(path, assocClass, role, propertyList, 
		    		filterQueryLanguage, filterQuery, operationTimeout, 
		    		continueOnError, maxObjectCount);
		}
		catch (WBEMException ex) 
		{
			logException(ex, WBEMOperation.OPENREFERENCES);
			throw ex;
		}
		catch(Throwable ex)
		{
			logException(ex, WBEMOperation.OPENREFERENCES);
			if(ex.getCause() instanceof WBEMException)
				throw (WBEMException)ex.getCause();

			throw WBEMOperationErrors.getOtherFailureException(path, 
				getUnderlyingCause(ex), 
				WBEMOperation.OPENREFERENCES, 
				null);
		}
		finally
		{
			mSecurityService.sessionCompleted(sessionID);
		}
	}
	/**
	 * Check to see if this timeout is legal.
	 * @param ui The operation timeout, or null for the default.
	 * @throws WBEMException If the timeout is out of range.
	 */
	private void validateTimeout(UnsignedInteger32 ui, 
			CIMObjectPath path, WBEMOperation op)
		throws WBEMException
	{
		long actual = DEFAULT_ITERATOR_TIMEOUT;
		
		if(null != ui)
			actual = ui.longValue();
		
		if(actual < 1 || actual > 60)
		{
			throw WBEMOperationErrors.getInvalidTimeoutException(path, 
				actual, op, null);
		}
	}
	private class AssociatorsThread
		extends EnumerateThread
	{
		private final CIMObjectPath mAssocName;
		private final String mResultClass;
		private final String mRole;
		private final String mResultRole;
		private final String[] mPropertyList;
		private final CloseableAddableIterator<CIMInstance> mCAIterator;
		public AssociatorsThread(final CIMObjectPath assocName, CIMObjectPath objectPath, 
				String resultClass, String role, String resultRole, String[] propList,
				String filterQueryLanguage, String filterQuery, boolean continueOnError, 
				Provider provider, CloseableAddableIterator<CIMInstance> iter)
		{
			super(objectPath, provider, filterQueryLanguage, filterQuery, continueOnError);			
			this.mResultClass = resultClass;
			this.mRole = role;
			this.mResultRole = resultRole;
			this.mPropertyList = propList;
			this.mAssocName = assocName;
			this.mCAIterator = iter;
		}
		
		@Override
		public Boolean call() throws Exception 
		{
			mProviderClient.setThreadData(mUserName, mSessionID);
			Thread currThread = Thread.currentThread();
			String name = currThread.getThreadGroup().getName();
			currThread.setName(name+":AssociatorsThread - "+mOP.getObjectName());
			try
			{
				CloseableIterator<CIMInstance> instances = null;
				if(mLogger.isLoggable(Level.INFO))
				{
					mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
						new Object[]{WBEMOperation.OPENASSOCIATORS, mAssocName.getObjectName()});
					if(mLogger.isLoggable(Level.FINE))
					{
						mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1},"
							+ " ResultRole: {2}, ResultClass: {3}, PropertyList: {4}", 
							new Object[]{WBEMOperation.OPENASSOCIATORS, mRole, mResultRole, 
								mResultClass, Arrays.toString(mPropertyList)});
					}
				}
				
				instances = 
					((PullAssociatorProvider)mProvider).associators(mAssocName, mOP, 
					    mResultClass, mRole, mResultRole, 
					    mPropertyList, mFilterQueryLanguage, 
					    mFilterQuery, mContinueOnError);
				
				if(mLogger.isLoggable(Level.INFO))
					mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
						new Object[]{WBEMOperation.OPENASSOCIATORS, mAssocName.getObjectName()});
				
				while((null!= instances) && instances.hasNext())
				{
					if(mCAIterator.isClosed())
					{
						instances.close();
						break;
					}
					mCAIterator.add(instances.next());
				}
			}
			catch(WBEMException e)
			{
				mCAIterator.setException(e);
				if(!mContinueOnError)
					mCAIterator.close();
			}
			catch(Exception e)
			{
				mCAIterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.getMessage()));
				if(!mContinueOnError)
					mCAIterator.close();
			}
			finally
			{
				currThread.setName(name+":AssociatorsThread - idle");
				mProviderClient.setThreadData(null, null);
			}
			return Boolean.TRUE;
		}
	}
	private class ProcessOldStyleProviderRequest 
		implements Runnable
	{
		private final String userName;
		private final CloseableAddableIterator<CIMInstance> caIterator;
		private final CIMObjectPath requestObjectPath;
		private final boolean deep;
		private final String[] propertyList;
		private final String resultClass;
		private final String role;
		private final String resultRole;
		private final String assocClass;
		// 1: enumerate instances, 2: associators, 3: references
		private final char operation;
		private final String sessionID;
		public ProcessOldStyleProviderRequest(final char type, 
			final CloseableAddableIterator<CIMInstance> iterator,
			final CIMObjectPath op, boolean deep, 
			final String[] props, final String assocClass, 
			final String resultClass, final String role, 
			final String resultRole) 
		{
			this.operation = type;
			this.caIterator = iterator;
			this.requestObjectPath = op;
			this.deep = deep;
			this.propertyList = props;
			this.assocClass = assocClass;
			this.resultClass = resultClass;
			this.role = role;
			this.resultRole = resultRole;
			this.userName = mProviderClient.getProperty(
				"javax.wbem.provider.Principal");
			this.sessionID = mProviderClient.getProperty(
				"javax.wbem.provider.SessionID");
		}
		
		public ProcessOldStyleProviderRequest(CloseableAddableIterator<CIMInstance> iter,
			final CIMObjectPath op, final boolean deep, final String[] props)
		{
			this('\u0001', iter, 
				op, deep, props, null, null, null, null);
		}
		
		public ProcessOldStyleProviderRequest(CloseableAddableIterator<CIMInstance> iter, 
			final CIMObjectPath op, final String assocClass,
			final String resultClass, final String role, 
			final String resultRole, final String[] props)
		{
			this('\u0002', iter, op, true, 
				props, assocClass, resultClass, role, resultRole);
		}
		
		public ProcessOldStyleProviderRequest(CloseableAddableIterator<CIMInstance> iter, 
			final CIMObjectPath op, final String assocClass, final String role, final String[] props)
		{
			this('\u0003', iter, op, true, 
				props, assocClass, null, role, null);
		}
		
		@Override
		public void run() 
		{
			mProviderClient.setThreadData(userName, sessionID);
			Thread currThread = Thread.currentThread();
			StringBuilder name = new StringBuilder(
				currThread.getThreadGroup().getName())
				.append(':')
				.append('(')
				.append(requestObjectPath.getObjectName())
				.append(')');
			currThread.setName(name.toString());
			
			UnsignedInteger32 maxObjects = new UnsignedInteger32(mMaxObjectForNonPull);
			EnumerateResponse<CIMInstance> enumResp = null;
			try
			{
				if('\u0001' == operation)
				{
					enumResp = intenumInstances(requestObjectPath, 
											deep, 
											propertyList,
								            null, null, null, 
								            false, maxObjects);
				}
				else if('\u0002' == operation)
				{
					enumResp = intassociators(requestObjectPath, assocClass,
							resultClass, role, resultRole, propertyList, null, null, 
							null, false, maxObjects);
				}
				else
				{
					enumResp = intreferences(requestObjectPath, assocClass, 
							role, propertyList, null, null, null, false, maxObjects);
				}
				// Pull the remaining chunks until the enumeration ends.
				for(int i = 0; i == 0 || !enumResp.isEnd(); i++)
				{
					if(0 != i)
					{
						enumResp = intGetInstancesWithPath(requestObjectPath, 
								enumResp.getContext(), maxObjects);
					}
					CloseableIterator<CIMInstance> iter = enumResp.getResponses();
					while((null != iter) && iter.hasNext())
						caIterator.add(iter.next());
				}
			}
			catch(WBEMException e)
			{
				caIterator.setException(e);
			}
			catch(Throwable e)
			{
				caIterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),
					null, e));
			}
			finally
			{
				caIterator.done();
				// finish by marking the thread name as idle
				currThread.setName(name.append("- idle").toString());
				mProviderClient.setThreadData(null, null);
			}			
		}
	}
	private class ReferencesThread
		extends EnumerateThread
	{
		private final CIMObjectPath mAssocName;
		private final String mRole;
		private final String[] mPropertyList;
		private final CloseableAddableIterator<CIMInstance> mCAIterator;
		public ReferencesThread(final CIMObjectPath assocName, CIMObjectPath objectPath, 
				String role, String[] propList, String filterQueryLanguage, 
				String filterQuery, boolean continueOnError, 
				Provider provider, CloseableAddableIterator<CIMInstance> iter)
		{
			super(objectPath, provider, filterQueryLanguage, filterQuery, continueOnError);			
			this.mRole = role;
			this.mPropertyList = propList;
			this.mAssocName = assocName;
			this.mCAIterator = iter;
		}
		
		@Override
		public Boolean call() throws Exception 
		{
			mProviderClient.setThreadData(mUserName, mSessionID);
			Thread currThread = Thread.currentThread();
			String name = currThread.getThreadGroup().getName();
			currThread.setName(name+":ReferencesThread - "+mOP.getObjectName());
			try
			{
				CloseableIterator<CIMInstance> instances = null;
				if(mLogger.isLoggable(Level.INFO))
				{
					mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
						new Object[]{WBEMOperation.OPENREFERENCES, mAssocName.getObjectName()});
					if(mLogger.isLoggable(Level.FINE))
					{
						mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1}, ", 
							new Object[]{WBEMOperation.OPENREFERENCES, mRole});
					}
				}
				
				instances = ((PullAssociatorProvider)mProvider).references(mAssocName, mOP, 
					mRole, mPropertyList, mFilterQueryLanguage, mFilterQuery, mContinueOnError);
				
				if(mLogger.isLoggable(Level.INFO))
					mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
						new Object[]{WBEMOperation.OPENREFERENCES, mAssocName.getObjectName()});
				
				while((null!= instances) && instances.hasNext())
				{
					if(mCAIterator.isClosed())
					{
						instances.close();
						break;
					}
					mCAIterator.add(instances.next());
				}
			}
			catch(WBEMException e)
			{
				mCAIterator.setException(e);
				if(!mContinueOnError)
					mCAIterator.close();
			}
			catch(Exception e)
			{
				mCAIterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.getMessage()));
				if(!mContinueOnError)
					mCAIterator.close();
			}
			finally
			{
				currThread.setName(name+":ReferencesThread - idle");
				mProviderClient.setThreadData(null, null);
			}
			return Boolean.TRUE;
		}
	}
	private abstract class EnumerateThread implements Callable<Boolean>
	{
		protected CIMObjectPath mOP;
		protected String mFilterQueryLanguage;
		protected String mFilterQuery;
		protected boolean mContinueOnError;
		protected  Provider mProvider;
		protected final String mUserName;
		protected final String mSessionID;
		public EnumerateThread(CIMObjectPath op, Provider provider, String filterQueryLanguage, 
				String filterQuery, boolean continueOnErr)
		{
			this.mOP = op;
			this.mProvider = provider;
			this.mFilterQueryLanguage = filterQueryLanguage;
			this.mFilterQuery = filterQuery;
			this.mContinueOnError = continueOnErr;
			this.mUserName = mProviderClient.getProperty("javax.wbem.provider.Principal");
			this.mSessionID = mProviderClient.getProperty("javax.wbem.provider.SessionID");
		}
	}
	private class EnumerateInstancesThread
		extends EnumerateThread
	{
		protected boolean mDeep;
		protected String[] mPropertyList;
		protected String[] mDeepPropertyList;
		private final CloseableAddableIterator<CIMInstance> mCAIterator;
		public EnumerateInstancesThread(CIMObjectPath objectPath, boolean deep, 
				String[] propList, String[] deepPropList, String filterQueryLanguage, 
				String filterQuery, boolean continueOnError, 
				Provider provider, CloseableAddableIterator<CIMInstance> iter)
		{
			super(objectPath, provider, filterQueryLanguage, filterQuery, continueOnError);			
			this.mDeep = deep;
			this.mPropertyList = propList;
			this.mDeepPropertyList = deepPropList;
			this.mCAIterator = iter;
		}
		@Override
		public Boolean call() throws Exception 
		{
			mProviderClient.setThreadData(mUserName, mSessionID);
			Thread currThread = Thread.currentThread();
			String name = currThread.getThreadGroup().getName();
			currThread.setName(name+":EnumerateInstancesThread - "+mOP.getObjectName());
			try
			{
				CloseableIterator<CIMInstance> userIterator = null;
				if(mLogger.isLoggable(Level.INFO))
				{
					mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, 
						new Object[]{WBEMOperation.ENUMERATEINSTANCES, mOP.getObjectName()});
					if(mLogger.isLoggable(Level.FINE))
					{
						mLogger.log(Level.FINE, "Parameters passed to {0}, PropertyList: {1}, ", 
							new Object[]{WBEMOperation.ENUMERATEINSTANCES, mPropertyList});
					}
				}
				
				userIterator = ((PullInstanceProvider)mProvider).enumerateInstances(mOP, mPropertyList, 
					mFilterQueryLanguage, mFilterQuery, mContinueOnError);
				
				if(mLogger.isLoggable(Level.INFO))
					mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, 
						new Object[]{WBEMOperation.ENUMERATEINSTANCES, mOP.getObjectName()});
				
				while((null!= userIterator) && userIterator.hasNext())
				{
					if(mCAIterator.isClosed())
					{
						userIterator.close();
						break;
					}
					CIMInstance instance = userIterator.next();
					if(mDeep)
						mCAIterator.add(instance);
					else
						mCAIterator.add(instance.filterProperties(mDeepPropertyList));
				}
			}
			catch(WBEMException e)
			{
				mCAIterator.setException(e);
				if(!mContinueOnError)
					mCAIterator.close();
			}
			catch(Exception e)
			{
				mCAIterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.getMessage()));
				if(!mContinueOnError)
					mCAIterator.close();
			}
			finally
			{
				currThread.setName(name+":EnumerateInstancesThread - idle");
				mProviderClient.setThreadData(null, null);
			}
			return Boolean.TRUE;
		}
	}
	private class ShutdownHook extends Thread
	{
		ShutdownHook()
		{
			this.setDaemon(true);
		}
		@Override
		public void run()
		{
			if(null != mServices)
			{
				if(null != mLogger)
					mLogger.info("Shutdown hook called");
				close();
			}
		}
	}
}
