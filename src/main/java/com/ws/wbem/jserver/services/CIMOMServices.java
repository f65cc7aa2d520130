package com.ws.wbem.jserver.services;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

/**
 * CIMOMServices
 *
 * This class contains methods for stopping and/or restarting the CIMOM
 * Services.
 */
final class CIMOMServices
{
	private final Logger mLogger = Logger
			.getLogger("com.ws.wbem.jserver");

	private ObjectManagerAdapterService objectManager;
	
	/**
	 * Lists for found ConnectionProtocolAdapters
	 */
	private final ArrayList<CIMInstance> cpaList = new ArrayList<CIMInstance>();
	private final ArrayList<CIMInstance> ppaList = new ArrayList<CIMInstance>();
	private final ArrayList<CIMInstance> ihaList = new ArrayList<CIMInstance>();
	
	/**
	 * Default constructor.  Does not discover the list of current services
	 */
	private CIMOMServices()
	{
	}
	
	/**
	 * Constructor
	 * 
	 * It will discover the current CIM Services that are running, find the 
	 * Protocol Adapters, and build lists of services based on their type.
	 * 
	 * @param phMan Provider handle used to enumerate the adapters
	 * @param objectManager Reference to the ObjectManagerAdapterService, needed by
	 * 						this class
	 */
	public CIMOMServices(ProviderHandle phMan, ObjectManagerAdapterService objectManager)
	{
		this();
		CIMInstance ci;
		
		this.objectManager = objectManager;
		
		// Get a list of the Current Services running on this Object Manager
		Iterator<CIMInstance> inames = getAllProtocolAdapters(phMan, objectManager);
		
		UnsignedInteger16 adapterType;
		UnsignedInteger16 defaultStatus;

		// Run through the services list and build the lists of services
		while (inames.hasNext())
		{
			ci = inames.next();
			
			try
			{
				adapterType = null;
				defaultStatus = null;
				try
				{
					defaultStatus = (UnsignedInteger16)ci.getProperty("EnabledDefault").getValue();
				}
				catch (Exception e)
				{
					continue;
				}
				
				// An enabled defaultstatus means the service was/is running
				// enabled (2) means the service (protocol adatper) is running
				if (defaultStatus.equals(new UnsignedInteger16(EnabledDefault.Enabled.getValue())))
				{
					// Determine the adapter type of this service and add to
					// to the appropriate list
					try
					{
						adapterType = (UnsignedInteger16)ci.getProperty("AdapterType").getValue();
					}
					catch (Exception e)
					{
						continue;
					}
					if (adapterType.equals(new UnsignedInteger16(4)))
						ihaList.add(ci);
					if (adapterType.equals(new UnsignedInteger16(2)))
						cpaList.add(ci);
					if (adapterType.equals(new UnsignedInteger16(3)))
						ppaList.add(ci);
				}
			}
			catch (Exception e)
			{
				mLogger.log(Level.WARNING, "Received Exception trying to initialize services", e);
			}
		}
	}
	
	/**
	 * getAllProtocolAdapters
	 * 
	 * Retrieve a list of protocol adapters that are registered in the Object
	 * Manager.  
	 * 
	 * @param handle Provider handle used to enumerate the adapter classes
	 * @param objectManager Reference to the PullInstanceProvider
	 * 
	 * @return Iterator for an ArrayList of CIMInstances that represent the
	 * 			protocol adapters
	 */
	private Iterator<CIMInstance> getAllProtocolAdapters(ProviderHandle handle, PullInstanceProvider objectManager)
	{
		ArrayList<CIMInstance> all = new ArrayList<CIMInstance>();
		
		CIMObjectPath cop = new CIMObjectPath(null, 
				null, 
				null, 
				JServerProperties.getInteropNamespace(), 
				JServerSettings.replaceSchemaClassName("CIM_ObjectManagerAdapter"), 
				null);
		
		try
		{
			CloseableIterator<CIMInstance> ci = getProtocolAdaptersByName(handle, objectManager,cop);
			for (;ci.hasNext();) all.add(ci.next());
			ci.close();
			
			CloseableIterator<CIMClass> allChildren = handle.enumerateClasses(cop,true,false,true);
			for (; allChildren.hasNext();  )
			{
				ci = getProtocolAdaptersByName(handle, objectManager, allChildren.next().getObjectPath());
				for (;ci.hasNext();) all.add(ci.next());
				ci.close();
			}
			allChildren.close();
		}
		catch (WBEMException e)
		{
			mLogger.log(Level.WARNING, "Received Exception trying to initialize services", e);
		}
		return all.iterator();
	}
	
	/**
	 * getList
	 * 
	 * Retrieve the ArrayList by service type
	 * 
	 * @param adapterTypeInt Integer representation of desired service type
	 * 
	 * @return ArrayList of services by service type.
	 */
	private ArrayList<CIMInstance> getList(int adapterTypeInt)
	{
		switch (adapterTypeInt)
		{
			case 2: return cpaList;
			case 3: return ppaList;
			case 4: return ihaList;
		}
		return null;
	}
	
	/**
	 * getProtocolAdaptersByName
	 * 
	 * Wrapper for PullInstanceProvider.enumerateInstances.
	 * 
	 * @param objectManager Reference to instance of PullInstanceProvider
	 * @param cop Reference to CIMObjectPath used to enumerate the list of
	 * 			services.
	 * 
	 * @return Results from enumerateInstances, or no instances if an exception
	 * 			was thrown in this method
	 */
	private CloseableIterator<CIMInstance> getProtocolAdaptersByName(ProviderHandle handle, PullInstanceProvider objectManager, CIMObjectPath cop)
	{
		CloseableIterator<CIMInstance> ic = new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance>emptyList());
		try
		{
			objectManager.initialize(handle);
			ic = objectManager.enumerateInstances(cop,
					null, null, null, false);
		}
		catch (Exception e)
		{
			mLogger.log(Level.WARNING, "Received Exception trying to initialize services", e);
		}
		return ic;
	}

	/**
	 * startProtocolAdapters is the main call for this class, this starts the
	 * services by adapter type.
	 * 
	 * @param adapterTypeInt Integer representation of adapter type.
	 * @return The number of services discovered by CIMOMServices, but started
	 * 			by this method.
	 */
	public int startProtocolAdapters(int adapterTypeInt)
	{
		ArrayList<CIMInstance> pas = getList(adapterTypeInt);
		Iterator<CIMInstance> it = pas.iterator();
		int started = 0;
		for (int i = 0; i<pas.size(); i++)
		{
			try
			{
				startService(it.next());
				started++;
			}
			catch (Throwable t)
			{
				Throwable cause = t;
				if (null != t.getCause()) cause = t.getCause();
				mLogger.log(Level.WARNING, "Received Exception trying to start service", cause);
			}
		}
		return started;
	}

	/**
	 * startService will start a single service.
	 * 
	 * @param ci CIMInstance of the service to start
	 * @throws WBEMException
	 */
	private void startService(CIMInstance ci) throws WBEMException
	{
		String opName = "StartService";
		CIMObjectPath objectPath = ci.getObjectPath();

		CIMArgument[] inArgs = new CIMArgument[] { };
		CIMArgument[] outArgs = new CIMArgument[] { };
		Object retValue;		
		
		retValue = objectManager.invokeMethod(objectPath, opName, inArgs, outArgs);
		UnsignedInteger32 invokeReturn;
		
		if (retValue instanceof UnsignedInteger32)
			invokeReturn = (UnsignedInteger32)retValue;
		else
		{
			throw WBEMOperationErrors.getOtherFailureException(ci.getObjectPath(), "StartService did not return a valid value, expected a UnsignedInteger32 but received " + retValue, WBEMOperation.INVOKEMETHOD, ci.getClassName() + "." + opName);
		}

		if (invokeReturn.intValue() != 0)
		{
			throw WBEMOperationErrors.getOtherFailureException(ci.getObjectPath(), "StartService for " + objectPath.getObjectName() + " returned: " + invokeReturn.intValue(), WBEMOperation.INVOKEMETHOD, ci.getClassName() + "." + opName);
		}
	}

	/**
	 * stopProtocolAdapters is the main call to stop the list of protocol adapters
	 * 
	 * @param adapterTypeInt Integer representation of adapter type.
	 */
	public void stopProtocolAdapters(int adapterTypeInt)
	{
		ArrayList<CIMInstance> pas = getList(adapterTypeInt);
		Iterator<CIMInstance> it = pas.iterator();
		int i = 0;
		for (; i<pas.size(); i++)
		{
			try
			{
				stopService(it.next());
			}
			catch (WBEMException e)
			{
				mLogger.log(Level.WARNING, "Received Exception trying to stop service", e);
			}
		}
	}

	/**
	 * stopService wil stop the CPA defined by the reference.
	 * 
	 * @param ci CIMInstance of the service to stop.
	 */
	private void stopService(CIMInstance ci) throws WBEMException
	{
		String opName = "StopService";
		CIMObjectPath objectPath = ci.getObjectPath();

		CIMArgument[] inArgs = new CIMArgument[] { };
		CIMArgument[] outArgs = new CIMArgument[] { };
		
		objectManager.invokeMethod(objectPath, opName, inArgs, outArgs);
	}
}
// ------------------------------------------------------------------------
// End of CIMOMServices
// ------------------------------------------------------------------------
