package com.ws.wbem.jserver.services;

import com.ws.logging.FailSafeLog;
import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.IndicationManager;
import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.StateChange;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.TCPProtocolEndpointProvider;
import com.ws.wbem.query.fql.FQLParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Tracks protocols and their TCP endpoints by name, and records in two name sets which of them are
 * running. It delivers instance indications through IndicationManagers keyed by lower-case class
 * name. Running state lives only in mRunningProtocols and mRunningEndpoints.
 */
public class ProtocolServiceService extends WSBaseProvider implements
		JServerService
{
	///////////////////////////////////////////////////////////////////////////
	//  Class data
	///////////////////////////////////////////////////////////////////////////

	/** IPAddress property name **/
	static final String IPADDRESS = "ipaddress";

	/** Name used by slp provider **/
	static final String SERVICE_SLP = "SLP";

	// Singleton instance
	private static ProtocolServiceService mService = null;

	///////////////////////////////////////////////////////////////////////////
	//  Class methods
	///////////////////////////////////////////////////////////////////////////
	public static synchronized ProtocolServiceService getService()
	{
		if(null == mService)
			mService = new ProtocolServiceService();
		return(mService);
	}

	/**
	 * Each constructor and initialize call replaces the shared instance, so getService returns the
	 * one most recently constructed or initialized.
	 */
	private static void setProtocolServiceService(
		ProtocolServiceService svc)
	{
		mService = svc;
	}  // setProtocolServiceService method

	///////////////////////////////////////////////////////////////////////////
	//  Instance data
	///////////////////////////////////////////////////////////////////////////

	// Protocol embedded data
	JWBEMServerProtocolData mEmbeddedData;

	// Known endpoints by name
	public final ConcurrentHashMap<String, EndPoint> mEndpointMap;

	// Known protocols by name
	public final ConcurrentHashMap<String, Protocol> mProtocolMap;

	// List of known indication factories
	public final ConcurrentHashMap<String, IndicationManager>
		mIndicationFactoryMap;

	// List of running endpoints
	public final Set<String> mRunningEndpoints = new HashSet<String>();

	// List of running protocols
	public final Set<String> mRunningProtocols = new HashSet<String>();

	///////////////////////////////////////////////////////////////////////////
	//  Instance methods
	///////////////////////////////////////////////////////////////////////////

	public ProtocolServiceService()
	{
		mEndpointMap = new ConcurrentHashMap<String, EndPoint>();
		mProtocolMap = new ConcurrentHashMap<String, Protocol>();
		mIndicationFactoryMap = new ConcurrentHashMap<String, IndicationManager>();
		// Makes this the instance getService returns even when it was created directly rather than
		// through getService.
		ProtocolServiceService.setProtocolServiceService(this);
	}  // ProtocolServiceService constructor


	/**
	* Add a new IndicationManager to this class to handle processing/delivering
	* Indications
	*
	* @param className        The name of the class we are registering to
	*                         handle.
	* @param factory          IndicationManager that will handle the registered
	*                         classname.
	**/
	public void addIndicationFactory(
		String className, IndicationManager factory)
	{
		// Stored lower-cased, as every lookup lower-cases the class name. A second registration
		// for the same name replaces the first.
		mIndicationFactoryMap.put(className.toLowerCase(), factory);
	}  // addIndicationFactory method


	/**
	 * Checks to see if we can disable a protocol service that a specific object
	 * path is indicating.  The service can be disabled only if another running
	 * service has a Protocol Endpoint currently running.
	 * @param pvPath   ProtocolService ObjectPath, must include Name keybinding
	 * @return true if the protocol service can be disabled
	 */
	public boolean canDisableProtocolService(CIMObjectPath pvPath)
	{
		// This is true as soon as any other running protocol has at least one endpoint in the
		// running set. The protocol named by the path is matched by the first token of its Name
		// and skipped, so its own endpoints never count. A null path, a missing Name or an empty
		// running set gives false.
		boolean rc = false;
		if (null != pvPath)
		{
			String name = getProtocolName((String)pvPath.getKeyValue("Name"));
			if (null != name)
			{
				Iterator<String> it = this.mRunningProtocols.iterator();
				while (it.hasNext() && !rc)
				{
					String runningProtocol = it.next();
					if (!name.equals(runningProtocol))
					{
						// Names in the running set are added only after the protocol is put into
						// or found in mProtocolMap, and this class never removes from that map, so
						// the lookup finds an entry.
						Protocol protocol = mProtocolMap.get(runningProtocol);

						EndPoint []epts = protocol.getEndPoints();
						for (EndPoint ept: epts)
						{
							if (mRunningEndpoints.contains(ept.getName()))
							{
								rc = true;
								break;
							}
						}
					}
				}
			}
		}
		return(rc);
	}  // canDisableProtocolService method


	@Override
	public void close() throws WBEMException
	{
		// Only protocols in the running set are closed. A failure on one protocol is logged and
		// the loop continues, so the remaining protocols still get closed.
		Logger logger = Logger.getLogger("com.ws.wbem.jserver");
		if (null != mRunningProtocols)
		{
			for (String protocolName : mRunningProtocols)
			{
				Protocol protocol = mProtocolMap.get(protocolName);
				try
				{
					protocol.close();
				}
				catch (Throwable t)
				{
					LogRecord logRecord = new LogRecord(Level.WARNING,
						"Error closing protocol service {0}");
					logRecord.setParameters(new Object[] {protocol});
					logRecord.setThrown(t);
					logger.log(logRecord);
				}
			}
		}
	}  // close method


	/**
	* Create new Protocol Endpoint with the specified values
	*
	* @param pvObjectPath       Object path of TCPProtocolEndpoint we are
	*                           creating
	* @param pvProtocol         The Protocol to create this Endpoint for.
	*                           This method will throw an exception if invalid
	*                           protocol specified.
	* @param pvPort             Port number to listen on for this
	*                           endpoint. Fails if another endpoint already
	*                           uses this port.
	* @param pvScheme           Scheme of the endpoint, e.g. http or https
	* @param pvIPAddress        The address this endpoint will bind to
	*                           listen for connection.
	* @param pvEnabledDefault   EnabledDefault of the endpoint; not used
	* @param pvEnableState      Disabled stops the endpoint right after it is
	*                           started, any other value leaves it running
	**/
	public CIMInstance createTCPProtocolEndpoint(
		CIMObjectPath pvObjectPath, String pvProtocol, int pvPort,
		String pvScheme, InetAddress pvIPAddress, EnabledDefault pvEnabledDefault,
		EnabledState pvEnableState) throws WBEMException
	{
		//  If we aren't passed a valid protocol, throw exception
		Protocol protocol = mProtocolMap.get(pvProtocol);
		if(null == protocol)
		{
			Object []args = new Object[] {pvProtocol};
			mLogger.log(Level.WARNING,
				"Could not find ProtocolService for specified protocol: {0}",
				args);
			throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
		}

		//  First check that the port isn't already in use, because
		//  if it is it's easier to clean up here then if it fails
		//  below after we've already suceeded starting the endpoint.
		for (EndPoint ep : mEndpointMap.values())
		{
			// Ports must be unique across the endpoints of all protocols, whatever their address
			// or running state, so a stopped endpoint still holds its port. The check runs before
			// anything is started, so a clash leaves no partial state.
			if(ep.getPort() == pvPort)
			{
				CIMObjectPath objPath =
					TCPProtocolEndpointProvider.
						generateTCPProtocolEndpointObjectPath(
							pvObjectPath, pvProtocol, ep.getName());
				Object []args = new Object[] {pvPort, objPath};
				MessageFormat mf = new MessageFormat(
					"Cannot create TCPProtocolEndpoint because one already " +
					"exists with port {0}: {1}");
				String errorMsg = mf.format(args);
				mLogger.log(Level.INFO, errorMsg);
				throw(new WBEMException(WBEMException.CIM_ERR_FAILED, errorMsg));
			} // end if
		} // end for

		// The endpoint is started first and recorded only if startEndpoint returns. A Disabled
		// request still starts the endpoint and then stops it, so it is kept in the endpoint map
		// but stays out of the running set.
		EndPoint ept = protocol.startEndpoint(pvPort, pvScheme, pvIPAddress);
		mEndpointMap.put(ept.getName(), ept); // New endpoint
		if(EnabledState.Disabled == pvEnableState)
			// Disabled requested, stop it again
			protocol.stopEndpoint(pvPort);
			// NOTE: leave out of running endpoint set
		else
			mRunningEndpoints.add(ept.getName()); // New running endpoint

		// The instance reports the requested state rather than reading the running set.
		CIMInstance rc =
			TCPProtocolEndpointProvider.generateTCPProtocolEndpointInstance(
				pvObjectPath, protocol, ept, pvEnableState);

        // Generate Indication
        IndicationManager factory = mIndicationFactoryMap.
        	get(rc.getClassName().toLowerCase());
        if (null != factory &&
        	factory.hasActiveSubscriptions(IndicationType.InstanceCreation))
        {
    		factory.deliverInstanceIndication(IndicationType.InstanceCreation,
        									  rc,
        									  null);
        }

		return(rc);
	}  // createTCPProtocolEndpoint method


	/**
	* Utility method to get Endpoint given CIMObjectPath
	* @param objPath            TCPProtocolEndpoint ObjectPath to lookup
	*                           EndPoint for, must include Name keybinding
	**/
	private EndPoint getEndpoint(CIMObjectPath objPath) throws WBEMException
	{
		// The Name key is used as-is, with no first-token trimming as for protocols. A null path,
		// a missing Name or an unknown name all throw CIM_ERR_NOT_FOUND, so this never returns
		// null.
		EndPoint endpoint = null;
		if (null != objPath)
		{
			String name = (String)objPath.getKeyValue("Name");
			if (null != name)
			{
				endpoint = mEndpointMap.get(name);
			}
		}

		if (null == endpoint)
		{
			Object []args = new Object[] {objPath};

			mLogger.log(Level.INFO,
				"Cannot find Endpoint using TCPProtocolEndpoint ObjectPath: {0}",
				args);
			throw (new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				"Cannot find Endpoint using TCPProtocolEndpoint " + objPath));
		} // end if

		return(endpoint);
	}  // getEndpoint method


	/**
	* Utility method to get Protocol given CIMObjectPath
	* @param objPath            ProtocolService ObjectPath to lookup Protocol
	*                           Info for; the protocol name is taken from
	*                           the Name keybinding
	**/
	private Protocol getProtocol(CIMObjectPath objPath) throws WBEMException
	{
		// Only the first space-separated token of Name is used as the map key. For example, "HTTP
		// Service" looks up "HTTP".
		Protocol protocol = null;
		if (null != objPath)
		{
			String name = (String)objPath.getKeyValue("Name");
			if (null != name)
			{
				name = getProtocolName(name);
				protocol = mProtocolMap.get(name);
			}
		}

		if (null == protocol)
		{
			Object []args = new Object[] {objPath};
			mLogger.log(Level.INFO,
				"Cannot find Protocol for ProtocolService: {0}", args);
			throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				"Cannot find Protocol for ProtocolService: " + objPath));
		}

		return(protocol);
	}  // getProtocol method

	/**
	 * Utility method to get Protocol from given Endpoint
	 * @param endpoint   Endpoint to look up
	 * @return the Protocol owning the endpoint, or null if none
	 */
	private Protocol getProtocol(EndPoint endpoint)
	{
		// This scans every protocol's endpoint list and matches by endpoint name, so the cost
		// grows with protocols times endpoints. It returns the first protocol that lists the
		// endpoint, or null. The endpoint must be non-null.
		Protocol rc = null;
		Enumeration<Protocol> e = mProtocolMap.elements();
		while(e.hasMoreElements() && (null == rc))
		{
			Protocol protocol = e.nextElement();
			EndPoint[] epts = protocol.getEndPoints();
			for (EndPoint ept: epts)
			{
				if (ept.getName().equals(endpoint.getName()))
				{
					rc = protocol;
					break;
				} // end if
			} // end for
		} // end while

		return(rc);
	}  // getProtocol method

	public EnabledState getProtocolEnabledState(Protocol pvProtocol)
	{
		// A protocol is Enabled only while its name is in the running set. Its enabled-default
		// flag plays no part.
		EnabledState rc = EnabledState.Disabled;
		String pid = pvProtocol.getProtocolName();
		if(mRunningProtocols.contains(pid))
			rc = EnabledState.Enabled;
		return(rc);
	}  // getProtocolEnabledState method

	/**
	* Gets the TCPProtocolEndpoint instances of a protocol
	* @param pvObjPath          Object path of TCPProtocolEndpoint class
	* @param pvProtocol         Name of the protocol
	* @param pvPredicate        Predicate for query, if null, return all
	* @param pvFilterProperties List of properties to returned, if null, return
	*                           all
	**/
	public CloseableIterator<CIMInstance> getProtocolEndpointInstances(
		CIMObjectPath pvObjPath, String pvProtocol, FQLParser pvPredicate,
		String[] pvFilterProperties) throws WBEMException
	{
		List<CIMInstance> result = null;

		// An unknown protocol name yields an empty iterator rather than an error.
		Protocol protocol = mProtocolMap.get(pvProtocol);
		if(null != protocol)
		{
			EndPoint[] epts = protocol.getEndPoints();

			result = new ArrayList<CIMInstance>(epts.length);
			for (EndPoint ept: epts)
			{
				CIMInstance inst =
					TCPProtocolEndpointProvider.
						generateTCPProtocolEndpointInstance(
							pvObjPath, protocol, ept,
							EnabledState.getEnabledState(
								mRunningEndpoints.contains(ept.getName())));

				//  Add instance to return list
				if ((null == pvPredicate) ||
					 pvPredicate.evaluate(inst))
				{
					// The predicate sees the full instance before filtering, so it can test
					// properties that the filter then drops.
					result.add(inst.filterProperties(
									pvFilterProperties));
				}
			} // end for
		}
		else
		{
			result = Collections.emptyList();
		}

		return(new CloseableAddableIterator<CIMInstance>(result));
	}  // getProtocolEndpointInstances method


	/**
	 * Utility method to get protocol name from ProtocolService Instance
	 * @param name   Value of the Name property
	 * @return the first space separated token of name, or name itself
	 */
	final String getProtocolName(String name)
	{
		// Leading spaces are skipped, so "  HTTP x" gives "HTTP". A name that yields no token is
		// returned unchanged. A null name returns null.
		if (null != name)
		{
			StringTokenizer st = new StringTokenizer(name, " ");
	        String keyValue = st.hasMoreTokens() ? st.nextToken() : null;
	        if (null == keyValue || keyValue.length() == 0)
	        {
	        	keyValue = name;
	        }
	        name = keyValue;
		}
		return(name);
	}  // getProtocolName method


	/**
	 * Throws CIM_ERR_NOT_FOUND when the path's Name does not resolve to a protocol.
	 */
	public CIMInstance getProtocolServiceInstance(
		CIMObjectPath pvObjPath) throws WBEMException
	{
		return getProtocolServiceInstance(pvObjPath, getProtocol(pvObjPath));
	}  // getProtocolServiceInstance


	public CIMInstance getProtocolServiceInstance(
		CIMObjectPath pvObjPath, Protocol pvProtocol) throws WBEMException
	{
		CIMInstance rc =
			ProtocolServiceProvider.generateProtocolServiceInstance(
				pvObjPath, pvProtocol, getProtocolEnabledState(pvProtocol));
		return(rc);
	}  // getProtocolServiceInstance method


	public CloseableIterator<CIMInstance> getProtocolServiceInstances(
		CIMObjectPath pvObjPath, String pvProtocol, FQLParser pvPredicate,
		String[] pvProperties) throws WBEMException
	{
		ArrayList<CIMInstance> a = new ArrayList<CIMInstance>();

		// The protocol name is an exact key here, so the result has zero or one instance.
		Protocol protocol = mProtocolMap.get(pvProtocol);
		if(null != protocol)
		{
			CIMInstance inst =
				ProtocolServiceProvider.generateProtocolServiceInstance(
					pvObjPath, protocol,
					getProtocolEnabledState(protocol));

			//  Add instance to return list
			if ((null == pvPredicate) ||
				 pvPredicate.evaluate(inst))
			{
				a.add(inst.filterProperties(pvProperties));
			}
		} // end if
		return(new CloseableAddableIterator<CIMInstance>(a));
	}  // getProtocolServiceInstances method

	public CIMInstance getTCPProtocolEndpointInstance(CIMObjectPath objPath)
		throws WBEMException
	{
		return getTCPProtocolEndpointInstance(objPath, getEndpoint(objPath));
	}  // getTCPProtocolEndpointInstance method

	public CIMInstance getTCPProtocolEndpointInstance(
		CIMObjectPath objPath, EndPoint pvEndpoint) throws WBEMException
	{
		// The reported state comes from the running set, not from the endpoint's default.
		Protocol protocol = getProtocol(pvEndpoint);
		if ((null == protocol) || (null == pvEndpoint))
			throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND));
		return(TCPProtocolEndpointProvider.generateTCPProtocolEndpointInstance(
						objPath, protocol, pvEndpoint,
						EnabledState.getEnabledState(
							mRunningEndpoints.contains(pvEndpoint.getName()))));
	}  // getTCPProtocolEndpointInstance method


	@Override
	public void initialize(
		WBEMServer pvServer, ProviderHandle pvHandle, Logger pvLogger)
	{
		// Any failure while loading protocols is logged at SEVERE and swallowed. The
		// running-endpoint check after the catch still runs, so a failed load ends the process
		// unless some endpoint was already marked running.
		ProtocolServiceService.setProtocolServiceService(this);
		try
		{
			super.initialize(pvHandle);

			//  Create top level handler of requests
			mEmbeddedData = JServerSettings.getEmbeddedData();
			if(null == mEmbeddedData)
			{
				mEmbeddedData =
					new JServerProtocolData(pvHandle, pvServer);
			} // end if
			Protocol[] protocols = mEmbeddedData.getSupportedProtocols();
			for(Protocol p : protocols)
			{
				String key = p.getProtocolName();
				mProtocolMap.put(key, p);
				// The running sets are seeded only from the enabled-default flags, and protocol
				// and endpoint defaults apply independently. An endpoint can therefore be marked
				// running while its protocol is not.
				if (p.getEnabledDefault())
					mRunningProtocols.add(key);
				EndPoint[] epts = p.getEndPoints();
				for (EndPoint ept: epts)
				{
					mEndpointMap.put(ept.getName(), ept);
					if (ept.getEnabledDefault())
						mRunningEndpoints.add(ept.getName());
				}
			}
		}
		catch(Throwable e)
		{
			mLogger.log(Level.SEVERE, e.getMessage());
		}
		if(mRunningEndpoints.isEmpty())
		{
			String msg = WSIStandardMessages.getMessage(
				"ERROR_NO_TCPPROTOCOLENDPOINT_STARTED",
				null);
			FailSafeLog.failSafe(msg, (Object[])null);
			// A server with no running TCP protocol endpoint is not allowed to continue. The
			// message goes through the fail-safe log before the exit with -1.
			System.exit(-1);
		} // end if
	}  // initialize method


	/**
	* Implement a simplified listenOnPort method on the ProtocolService.
	* @param pvObjectPath Object path of the TCPProtocolEndpoint to create
	* @param pvProtocol   The protocol to listen for.
	* @param pvPort       The port number to listen on. The WBEMException
	*                     CIM_ERR_FAILED is thrown if this port is in use.
	* @param pvScheme     The scheme to listen for.
	* @param pvIPEndPoint IPProtocolEndpoint whose address to bind to, or
	*                     null for no specific address.
	* @throws WBEMException  If an error occurs.
	*/
	public CIMInstance listenOnPortIF(
		CIMObjectPath pvObjectPath, String pvProtocol, int pvPort, String pvScheme,
		CIMObjectPath pvIPEndPoint)
		throws WBEMException
	{
		// With no IP endpoint, ipAddress stays null and the endpoint is created with no specific
		// bind address. IPv4Address is preferred, and IPv6Address is used only when it is null.
		InetAddress ipAddress = null;
		if(null != pvIPEndPoint)
		{
			// Make sure the IPaddress specified is valid
			CIMInstance inst = mHandle.getInstance(pvIPEndPoint, null);
			String tmpIP = (String) inst.getPropertyValue("IPv4Address");
			if(tmpIP == null)
				tmpIP = (String) inst.getPropertyValue("IPv6Address");
			if (null == tmpIP)
			{
				Object []args = new Object[] {pvIPEndPoint};
				mLogger.log(Level.WARNING,
					"Cannot create new TCPProtocolEndpoint that is bounded " +
					"to IPProtocolEndpoint, {0} because this " + 
					"IPProtocolEndpoint doesn't have an IPv4 or IPv6 address",
					args);
				throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
			} // end if

			try
			{
				ipAddress = InetAddress.getByName(tmpIP);
			}
			catch(UnknownHostException e)
			{
				// If we don't have this IP on this server don't allow bind to
				// it
				Object []args = new Object[] {tmpIP};
				mLogger.log(Level.WARNING,
					"Cannot create new TCPProtocolEndpoint that is bounded " +
					"to IPAddress {0} " +
					"because this IPAddress is not available on this system",
					args);
				throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
			}
		} 

		// The Enabled state is always requested, so the new endpoint is left running and joins the
		// running set.
		return(createTCPProtocolEndpoint(pvObjectPath, pvProtocol, pvPort,
							 			 pvScheme, ipAddress,
							 			EnabledDefault.Disabled,
							 			EnabledState.Enabled));
	}  // listenOnPortIF method


	public void modifyProtocolServiceInstance(
		CIMInstance pvInstance, String[] pvPropList)
		throws WBEMException
	{
    	CIMObjectPath path = pvInstance.getObjectPath();
		try
		{
			String name = getProtocolName((String)pvInstance.getPropertyValue(
								"Name"));
			if (null == name)
			{
	        	throw(WBEMOperationErrors.getInstanceNotFoundException(
	        		path, WBEMOperation.MODIFYINSTANCE,
	        		pvInstance.getClassName()));
			}

			Protocol protocol = mProtocolMap.get(name);
			if (null == protocol)
			{
	        	throw(WBEMOperationErrors.getInstanceNotFoundException(
	        		path, WBEMOperation.MODIFYINSTANCE,
	        		pvInstance.getClassName()));
			}

			// Current values are captured before anything changes so the modification indication
			// can carry the previous instance.
			EnabledState existingEnabledState =
				EnabledState.getEnabledState(mRunningProtocols.contains(name));
			EnabledDefault existingEnabledDefault =
				EnabledDefault.getEnabledDefault(protocol.getEnabledDefault());

			// create instance with existing values
			CIMInstance oldInstance =
				ProtocolServiceProvider.generateProtocolServiceInstance(
					pvInstance.getObjectPath(), protocol, existingEnabledState);

			// errorMessage holds the latest validation failure. Nothing is changed until all
			// properties have been checked.
			String errorMessage = null;
			EnabledState pvEnableState = null;
			EnabledDefault pvEnableDefault = null;

            // Verify any proplist values are supported by this class
            if (null != pvPropList)
            {
	            // Names match case-insensitively. An unsupported name records an error but the
	            // loop goes on, so a later error may replace the message. An invalid value stops
	            // the loop at once. A listed property whose value is null is taken as Enabled.
	            for (String propName : pvPropList)
	            {
	                if (!("EnabledDefault".equalsIgnoreCase(propName)) &&
	                	 !("EnabledState".equalsIgnoreCase(propName)))
	                {
	                    Object[] args = new Object[]
	                        {pvInstance.getClassName(), propName};
	                    errorMessage = MessageFormat.format(
	                        "{0} does not support modifying property {1}", args);
	                } // end if
	                else
	                if ("EnabledState".equalsIgnoreCase(propName))
	                {
						UnsignedInteger16 v16 =
							(UnsignedInteger16)pvInstance.getPropertyValue(
	                            "EnabledState");
	                    // A null value means Enabled. A null result from getEnabledState is
	                    // rejected along with values other than Enabled and Disabled.
	                    pvEnableState = (null !=v16) ?
	                       EnabledState.getEnabledState(v16.intValue()) :
	                       EnabledState.Enabled;
	                    if ((null == pvEnableState)  ||
	                       ((pvEnableState != EnabledState.Enabled) &&
	                        (pvEnableState != EnabledState.Disabled)))
	                    {
	                        Object[] args = new Object[]
                            {"EnabledState",
                             (null == pvEnableState) ?
                               "null" : Integer.valueOf(pvEnableState.getValue()),
                             EnabledState.Enabled.getValue(),
                             EnabledState.Disabled.getValue()};
                        	errorMessage = MessageFormat.format(
                            	"The specified {0} value of {1} is invalid. " +
                            	"The only support values are {2} and {3}", args);
                        	break;
	                    } // end if
	                } // else if - EnabledState
	                else
	                if ("EnabledDefault".equalsIgnoreCase(propName))
	                {
	                    UnsignedInteger16 v16 =
	                        (UnsignedInteger16)pvInstance.getPropertyValue(
	                            "EnabledDefault");
	                    pvEnableDefault = (null !=v16) ?
	                        EnabledDefault.getEnabledDefault(v16.intValue()) :
	                        EnabledDefault.Enabled;
	                    if ((null == pvEnableDefault) ||
	                        ((pvEnableDefault != EnabledDefault.Enabled) &&
	                         (pvEnableDefault != EnabledDefault.Disabled)))
	                    {
	                        Object[] args = new Object[]
	                            {"EnabledDefault", pvEnableDefault,
	                            EnabledDefault.Enabled.getValue(),
	                            EnabledDefault.Disabled.getValue()};
	                        errorMessage = MessageFormat.format(
	                            "The specified {0} value of {1} is invalid. " +
	                            "The only support values are {2} and {3}", args);
	                        break;
	                    } // end if
	                } // end else if
	            } // end for
            } // end if - pvPropList given
            else
            {
                // EnabledState
                UnsignedInteger16 v16 =
                    (UnsignedInteger16)pvInstance.getPropertyValue(
                        "EnabledState");
                // With no property list both properties are read, and an absent value counts as
                // Enabled. A modify that leaves EnabledState out can therefore enable a disabled
                // protocol. Range checks apply only to values actually supplied.
                pvEnableState = (null !=v16) ?
                    EnabledState.getEnabledState(v16.intValue()) :
                    EnabledState.Enabled;
                if((null != v16) && (pvEnableState != EnabledState.Enabled) &&
                    (pvEnableState != EnabledState.Disabled))
                {
                    Object[] args = new Object[]
                        {"EnabledState", pvEnableState.getValue(),
                         EnabledState.Enabled.getValue(),
                         EnabledState.Disabled.getValue()};
                    errorMessage = MessageFormat.format(
                        "The specified {0} value of {1} is invalid. " +
                        "The only support values are {2} and {3}", args);
                } // end if

                // EnabledDefault
                UnsignedInteger16 v16d =
                    (UnsignedInteger16)pvInstance.getPropertyValue(
                        "EnabledDefault");
                pvEnableDefault = (null != v16d) ?
                    EnabledDefault.getEnabledDefault(v16d.intValue()) :
                    EnabledDefault.Enabled;
                if((null != v16d) &&
                    (pvEnableDefault != EnabledDefault.Enabled) &&
                    (pvEnableDefault != EnabledDefault.Disabled))
                {
                    Object[] args = new Object[]
                        {"EnabledDefault", v16d,
                         EnabledDefault.Enabled.getValue(),
                         EnabledDefault.Disabled.getValue()};
                    errorMessage = MessageFormat.format(
                        "The specified {0} value of {1} is invalid. " +
                        "The only support values are {2} and {3}", args);
                } // end if
            } // else if

            // Validation failures are thrown as other-failure errors, and the catch below passes
            // them through its own mapping.
            if (null != errorMessage)
            {
                mLogger.info(errorMessage);
                throw(WBEMOperationErrors.getOtherFailureException(path,
                    errorMessage, WBEMOperation.MODIFYINSTANCE,
                    pvInstance.getClassName()));
            } // end if

            // Perform update if new/valid value available
            if ((null != pvEnableDefault) &&
            	(pvEnableDefault != existingEnabledDefault))
            {
            	// This changes only the stored default flag; nothing is started or stopped.
            	protocol.setEnabledDefault(
            		EnabledDefault.Enabled == pvEnableDefault);
             }

			// The change goes through setProtocolServiceEnabledState using the instance's own
			// path. A disable there is silently skipped when no other protocol keeps an endpoint
			// running, so this modify can succeed without stopping anything.
			if ((null != pvEnableState) &&
				(pvEnableState != existingEnabledState))
			{
				setProtocolServiceEnabledState(
					path,
					(pvEnableState == EnabledState.Enabled) ? StateChange.Enabled : StateChange.Disabled);
			}

			// Generate Indication
	        IndicationManager factory = mIndicationFactoryMap
	        	.get(pvInstance.getClassName().toLowerCase());
	        // A failure building the new instance is only logged. The modify has already taken
	        // effect.
	        if(null != factory &&
	            factory.hasActiveSubscriptions(IndicationType.InstanceModification))
	        {
	            try
	            {
	            	// load NewInstance for this object path
					EnabledState enabledState =
						EnabledState.getEnabledState(
							mRunningProtocols.contains(name));
					CIMInstance currentInstance =
						ProtocolServiceProvider.
							generateProtocolServiceInstance(
								pvInstance.getObjectPath(), protocol,
								enabledState);

	        		factory.deliverInstanceIndication(IndicationType.InstanceModification,
	        										  currentInstance,
	        										  oldInstance);
	            }
	            catch(WBEMException e)
	            {
	            	Object []args = new Object[] {path};
	            	mLogger.log(Level.WARNING,
	            		"ModifyInstance: Cannot handle Indication of " +
	            		"CIM_InstModification because an exception was " +
	            		"thrown getting updated instance of {0}",
	                    args);
	            }
	        } // end if
		}
		catch(WBEMException e)
		{
			// Every WBEMException from the try is rethrown as a ModifyInstance error for this
			// path. NOT_FOUND becomes instance-not-found, NOT_SUPPORTED becomes not-supported, and
			// anything else becomes other-failure.
			WBEMException rc = null;

			if (e.getID() == WBEMException.CIM_ERR_NOT_FOUND)
			{
	            rc = WBEMOperationErrors.getInstanceNotFoundException(path,
	        		WBEMOperation.MODIFYINSTANCE, path.getObjectName());
			}
			else
			{
				if (e.getID() == WBEMException.CIM_ERR_NOT_SUPPORTED)
					rc =
						WBEMOperationErrors.getOperationNotSupportedByProviderException(
							path, WBEMOperation.MODIFYINSTANCE,
							path.getObjectName());
				else
					rc =
						WBEMOperationErrors.getOtherFailureException(
							path,
							e,
							WBEMOperation.MODIFYINSTANCE,
							path.getObjectName());
			} // end else
			throw (rc);
		}

	}


	/**
	 * Uses the same validation rules as modifyProtocolServiceInstance: only EnabledState and
	 * EnabledDefault, each Enabled or Disabled, with absent values counting as Enabled when no
	 * property list is given.
	 */
	public void modifyTCPProtocolEndpoint(
		CIMInstance pvInstance, String[] pvPropList)
		throws WBEMException
	{
    	CIMObjectPath path = pvInstance.getObjectPath();
		try
		{
			// An unknown Name throws CIM_ERR_NOT_FOUND here, which the catch turns into
			// instance-not-found.
			EndPoint endpoint = getEndpoint(path);
			Protocol protocol = getProtocol(endpoint);
			if (null == protocol)
			{
	        	throw(WBEMOperationErrors.getInstanceNotFoundException(
	        		path, WBEMOperation.MODIFYINSTANCE,
	        		pvInstance.getClassName()));
			}

			EnabledState existingEnabledState =
				EnabledState.getEnabledState(
					mRunningEndpoints.contains(endpoint.getName()));
			EnabledDefault existingEnabledDefault =
				EnabledDefault.getEnabledDefault(endpoint.getEnabledDefault());

			// create instance with existing values
			CIMInstance oldInstance =
				TCPProtocolEndpointProvider.
					generateTCPProtocolEndpointInstance(
						pvInstance.getObjectPath(), protocol, endpoint,
						existingEnabledState);

			String errorMessage = null;
			EnabledState pvEnableState = null;
			EnabledDefault pvEnableDefault = null;

            // Verify any proplist values are supported by this class
            if (null != pvPropList)
            {
	            for (String propName : pvPropList)
	            {
	                if (!("EnabledDefault".equalsIgnoreCase(propName)) &&
	                	 !("EnabledState".equalsIgnoreCase(propName)))
	                {
	                    Object[] args = new Object[]
	                        {pvInstance.getClassName(), propName};
	                    errorMessage = MessageFormat.format(
	                        "{0} does not support modifying property {1}", args);
	                } // end if
	                else
	                if ("EnabledState".equalsIgnoreCase(propName))
	                {
						UnsignedInteger16 v16 =
							(UnsignedInteger16)pvInstance.getPropertyValue(
	                            "EnabledState");
	                    pvEnableState = (null !=v16) ?
	                       EnabledState.getEnabledState(v16.intValue()) :
	                       EnabledState.Enabled;
	                    if ((null == pvEnableState)  ||
	                       ((pvEnableState != EnabledState.Enabled) &&
	                        (pvEnableState != EnabledState.Disabled)))
	                    {
	                        Object[] args = new Object[]
                            {"EnabledState",
                             (null == pvEnableState) ?
                               "null" : Integer.valueOf(pvEnableState.getValue()),
                             EnabledState.Enabled.getValue(),
                             EnabledState.Disabled.getValue()};
                        	errorMessage = MessageFormat.format(
                            	"The specified {0} value of {1} is invalid. " +
                            	"The only support values are {2} and {3}", args);
                        	break;
	                    } // end if
	                } // else if - EnabledState
	                else
	                if ("EnabledDefault".equalsIgnoreCase(propName))
	                {
	                    UnsignedInteger16 v16 =
	                        (UnsignedInteger16)pvInstance.getPropertyValue(
	                            "EnabledDefault");
	                    pvEnableDefault = (null !=v16) ?
	                        EnabledDefault.getEnabledDefault(v16.intValue()) :
	                        EnabledDefault.Enabled;
	                    if ((null == pvEnableDefault) ||
	                        ((pvEnableDefault != EnabledDefault.Enabled) &&
	                         (pvEnableDefault != EnabledDefault.Disabled)))
	                    {
	                        Object[] args = new Object[]
	                            {"EnabledDefault", pvEnableDefault,
	                            EnabledDefault.Enabled.getValue(),
	                            EnabledDefault.Disabled.getValue()};
	                        errorMessage = MessageFormat.format(
	                            "The specified {0} value of {1} is invalid. " +
	                            "The only support values are {2} and {3}", args);
	                        break;
	                    } // end if
	                } // end else if
	            } // end for
            } // end if - pvPropList given
            else
            {
                // EnabledState
                UnsignedInteger16 v16 =
                    (UnsignedInteger16)pvInstance.getPropertyValue(
                        "EnabledState");
                pvEnableState = (null !=v16) ?
                    EnabledState.getEnabledState(v16.intValue()) :
                    EnabledState.Enabled;
                if((null != v16) && (pvEnableState != EnabledState.Enabled) &&
                    (pvEnableState != EnabledState.Disabled))
                {
                    Object[] args = new Object[]
                        {"EnabledState", pvEnableState.getValue(),
                         EnabledState.Enabled.getValue(),
                         EnabledState.Disabled.getValue()};
                    errorMessage = MessageFormat.format(
                        "The specified {0} value of {1} is invalid. " +
                        "The only support values are {2} and {3}", args);
                } // end if

                // EnabledDefault
                UnsignedInteger16 v16d =
                    (UnsignedInteger16)pvInstance.getPropertyValue(
                        "EnabledDefault");
                pvEnableDefault = (null != v16d) ?
                    EnabledDefault.getEnabledDefault(v16d.intValue()) :
                    EnabledDefault.Enabled;
                if((null != v16d) &&
                    (pvEnableDefault != EnabledDefault.Enabled) &&
                    (pvEnableDefault != EnabledDefault.Disabled))
                {
                    Object[] args = new Object[]
                        {"EnabledDefault", v16d,
                         EnabledDefault.Enabled.getValue(),
                         EnabledDefault.Disabled.getValue()};
                    errorMessage = MessageFormat.format(
                        "The specified {0} value of {1} is invalid. " +
                        "The only support values are {2} and {3}", args);
                } // end if
            } // end else if

            if (null != errorMessage)
            {
                mLogger.info(errorMessage);
                throw(WBEMOperationErrors.getOtherFailureException(path,
                    errorMessage, WBEMOperation.MODIFYINSTANCE,
                    pvInstance.getClassName()));
            } // end if

            // Perform update if new/valid value available
            if ((null != pvEnableDefault) &&
            	(pvEnableDefault != existingEnabledDefault))
            {
            	// The default is updated through the path, so the endpoint is looked up again by
            	// Name. Only the flag changes; the endpoint's running state does not.
            	setProtocolEndpointEnabledDefault(path,
            		EnabledDefault.Enabled == pvEnableDefault);
             }

			if ((null != pvEnableState) &&
				(pvEnableState != existingEnabledState))
			{
				// The three-argument overload passes true as the no-indication flag, so the state
				// change sends no indication of its own and only the one below goes out. It also
				// never allows disabling the last running endpoint; that refusal is
				// CIM_ERR_FAILED, which the catch rewraps as an other-failure error.
				setProtocolEndpointEnabledState(
					path,
					(pvEnableState == EnabledState.Enabled) ? StateChange.Enabled : StateChange.Disabled,
					true);
			}

			// Generate Indication
	        IndicationManager factory = mIndicationFactoryMap
	        	.get(pvInstance.getClassName().toLowerCase());
	        if(null != factory &&
	            factory.hasActiveSubscriptions(IndicationType.InstanceModification))
	        {
	            try
	            {
	            	// load NewInstance for this object path
					EnabledState enabledState =
						EnabledState.getEnabledState(
							mRunningEndpoints.contains(endpoint.getName()));
					CIMInstance currentInstance =
						TCPProtocolEndpointProvider.
							generateTCPProtocolEndpointInstance(
								pvInstance.getObjectPath(), protocol, endpoint,
								enabledState);

	        		factory.deliverInstanceIndication(IndicationType.InstanceModification,
	        										  currentInstance,
	        										  oldInstance);
	            }
	            catch(WBEMException e)
	            {
	            	Object []args = new Object[] {path};
	            	mLogger.log(Level.WARNING,
	            		"ModifyInstance: Cannot handle Indication of " +
	            		"CIM_InstModification because an exception was " +
	            		"thrown getting updated instance of {0}",
	                    args);
	            }
	        } // end if
		}
		catch(WBEMException e)
		{
			WBEMException rc = null;

			if (e.getID() == WBEMException.CIM_ERR_NOT_FOUND)
			{
	            rc = WBEMOperationErrors.getInstanceNotFoundException(path,
	        		WBEMOperation.MODIFYINSTANCE, path.getObjectName());
			}
			else
			{
				if (e.getID() == WBEMException.CIM_ERR_NOT_SUPPORTED)
					rc =
						WBEMOperationErrors.getOperationNotSupportedByProviderException(
							path, WBEMOperation.MODIFYINSTANCE,
							path.getObjectName());
				else
					rc =
						WBEMOperationErrors.getOtherFailureException(
							path,
							e,
							WBEMOperation.MODIFYINSTANCE,
							path.getObjectName());
			} // end else
			throw (rc);
		}

	}


	/**
	* Delete existing Protocol Endpoint given object path
	* @param pvObjectPath       Path of TCPProtocolEndpoint to delete
	**/
	public void removeTCPProtocolEndpoint(
		CIMObjectPath pvObjectPath) throws WBEMException
	{
		// Generate Indication
        CIMInstance inst = null;
        // The deletion indication needs the instance built while the endpoint still exists, so it
        // is fetched before removal. This lookup and getEndpoint below run outside the try, so
        // their CIM_ERR_NOT_FOUND reaches the caller unmapped rather than as a DELETEINSTANCE
        // error.
        IndicationManager factory = mIndicationFactoryMap.
        	get(pvObjectPath.getObjectName().toLowerCase());
        if (null != factory &&
        	factory.hasActiveSubscriptions(IndicationType.InstanceDeletion))
        {
			inst = getTCPProtocolEndpointInstance(pvObjectPath);
        }

		EndPoint ept = getEndpoint(pvObjectPath);
		if(null == ept)
			throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND));

		Protocol protocol = getProtocol(ept);
		if(null == protocol)
			throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND));

		try
		{
			String id = ept.getName();
			// The protocol drops the endpoint first, and the maps are cleaned only if that
			// succeeds.
			protocol.removeEndpoint(ept);
			mEndpointMap.remove(id);
			mRunningEndpoints.remove(id);

     		if(null != factory &&
     			factory.hasActiveSubscriptions(IndicationType.InstanceDeletion))
     		{
     			factory.deliverInstanceIndication(IndicationType.InstanceDeletion, inst,
    											  null);
     		}

			// The SLP service is reset after every endpoint change that takes effect. Its failures
			// are only logged.
			resetSLP();
		}
		catch(WBEMException e)
		{
			WBEMException rc = null;
			if (e.getID() == WBEMException.CIM_ERR_NOT_FOUND)
			{
	            rc =
	            	WBEMOperationErrors.getInstanceNotFoundException(
	            		pvObjectPath, WBEMOperation.DELETEINSTANCE,
	            		pvObjectPath.getObjectName());
			}
			else
			{
				if (e.getID() == WBEMException.CIM_ERR_NOT_SUPPORTED)
					rc =
						WBEMOperationErrors.getOperationNotSupportedByProviderException(
							pvObjectPath, WBEMOperation.DELETEINSTANCE,
							pvObjectPath.getObjectName());
				else
					rc =
						WBEMOperationErrors.getOtherFailureException(
							pvObjectPath,
							e,
							WBEMOperation.DELETEINSTANCE,
							pvObjectPath.getObjectName());
			} // end else
			throw (rc);
		} // end catch
	}  // removeTCPProtocolEndpoint method


	@Override
	public void reset() throws WBEMException
	{
		// Nothing to reset
	}  // reset method


	/**
	 * Failures are logged and never thrown, so a caller's change stands even if the SLP service is
	 * missing or its reset fails. Only WBEMException is caught.
	 */
	public void resetSLP()
	{
		try
		{
			JServerService service =
				(JServerService)JServerServiceAdapterFactory.getService(
					SERVICE_SLP);

			if (null != service)
				service.reset();
			else
				mLogger.log(Level.SEVERE,
					"Could not reset SLP Service because the SLP Service " +
					"could not be found");
		}
		catch(WBEMException e)
		{
			Object []args = new Object[] {e.getMessage()};
			mLogger.log(Level.SEVERE,
					"Caught exception trying to reset SLP Service: {0}",
					args);
		}

	}  // resetSLP method


	/**
	* Modify EnabledDefault of Protocol Endpoint
	* @param objPath            Path of TCPProtocolEndpoint to modify
	* @param enabledDefault     New value for EnabledDefault
	**/
	public void setProtocolEndpointEnabledDefault(
		CIMObjectPath objPath, boolean enabledDefault)
		throws WBEMException
	{
		// This changes only the default flag; the running state is untouched.
		EndPoint ept = getEndpoint(objPath);
		ept.setEnabledDefault(enabledDefault);
	}  // setProtocolEndpointEnabledDefault method


	/**
	 * Convenience overload that never allows the last running endpoint to be disabled. Passing
	 * true for noIndication suppresses indications.
	 */
	public void setProtocolEndpointEnabledState(
		CIMObjectPath pvObjectPath, StateChange pvRequestedState, boolean noIndication) throws WBEMException
	{
		setProtocolEndpointEnabledState(pvObjectPath,
										 pvRequestedState,
										 false,
										 noIndication);
	} // setProtocolEndpointEnabledState method(with default)

	/**
	 * Modify EnabledState of Protocol Endpoint.
	 * @param pvObjectPath Path of TCPProtocolEndpoint to modify
	 * @param pvRequestedState Requested state change
	 * @param allowLastDisable true if we should make the last running
	 * 		  server stop running.
	 * @param noIndication true if no indication should be delivered for the change.
	 */
	public void setProtocolEndpointEnabledState(
		CIMObjectPath pvObjectPath, StateChange pvRequestedState,
		boolean allowLastDisable, boolean noIndication)
		throws WBEMException
	{
		// The Name key is used unchanged as the endpoint map key. A null path or an unknown name
		// throws CIM_ERR_NOT_FOUND.
		if(null != pvObjectPath)
		{
			EndPoint endpoint =
				mEndpointMap.get(pvObjectPath.getKeyValue("Name"));
			if(null != endpoint)
			{
				Protocol protocol = getProtocol(endpoint);
				if (null == protocol)
				{
					Object []args = new Object[] {endpoint};
					mLogger.log(Level.WARNING,
						"Could not find ProtocolService for specified " +
						"endpoint: {0}", args);
					throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
				}

				IndicationManager factory = mIndicationFactoryMap.get(
						pvObjectPath.getObjectName().toLowerCase());
				CIMInstance oldInstance = null;
				// The previous instance is built only when an indication will actually be
				// delivered.
				if(!noIndication &&
				   null != factory &&
	        	   factory.hasActiveSubscriptions(IndicationType.InstanceModification))
	    			oldInstance =
	    				getTCPProtocolEndpointInstance(pvObjectPath, endpoint);
				boolean changeMade = false;
				boolean running =
					mRunningEndpoints.contains(endpoint.getName());
				// A request that matches the current state, or a state other than Enabled or
				// Disabled, changes nothing. It does not reset SLP and sends no indication.
				if((StateChange.Enabled == pvRequestedState) && !running)
				{
					// Set Enabled
					protocol.startEndpoint(
						endpoint.getPort(),
						endpoint.getScheme(),
						endpoint.getBoundToAddress());
					// The endpoint joins the running set only after startEndpoint returns without
					// throwing.
					mRunningEndpoints.add(endpoint.getName());
					changeMade = true;
				}
				else if((StateChange.Disabled == pvRequestedState) && running)
				{
					//  If this is the last running Endpoint we need to
					//  return error since server will go away if we shut this
					//  down.
					if((mRunningEndpoints.size() > 1) || allowLastDisable)
					{
						protocol.stopEndpoint(endpoint.getPort());
						mRunningEndpoints.remove(endpoint.getName());
						changeMade = true;
					}
					else
					{
						mLogger.log(Level.WARNING,
							"Cannot disable TCPProtocolEndpoint {0} " +
							"because it is the only one running");
						throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
					}
				}
				if(changeMade)
				{
					resetSLP();

					if(!noIndication &&
					   null != factory &&
           	    	   factory.hasActiveSubscriptions(IndicationType.InstanceModification))
           	        {
           	            factory.deliverInstanceIndication(IndicationType.InstanceModification,
           	           								  getTCPProtocolEndpointInstance(pvObjectPath, endpoint),
           	           								  oldInstance);
           	        }
				} // end if
			} // end if
			else
				throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND));
		} // end if
		else
			throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND));
	}  // setProtocolEndpointEnabledState method

	/**
	 * Modify EnabledDefault of Protocol Service
	 * @param objPath            ProtocolService ObjectPath to modify
	 * @param enabledDefault     New value for EnabledDefault
	 */
	public void setProtocolServiceEnabledDefault(CIMObjectPath objPath, boolean enabledDefault)
		throws WBEMException
	{
		// Throws CIM_ERR_NOT_FOUND when Name does not resolve to a protocol. Only the default flag
		// changes.
		getProtocol(objPath).setEnabledDefault(enabledDefault);
	}  // setProtocolServiceEnabledDefault method


	/**
	 * Modify EnabledState of Protocol Service
	 * @param pvObjectPath   ProtocolService ObjectPath to modify
	 * @param requestedState Requested state change
	 * @throws WBEMException
	 */
	public void setProtocolServiceEnabledState(
		CIMObjectPath pvObjectPath, StateChange requestedState)
		throws WBEMException
	{
		// Enabling adds the protocol to the running set and starts only those endpoints whose
		// enabled default is true; the others stay stopped. Disabling stops every running endpoint
		// of the protocol, but only when canDisableProtocolService finds another protocol with a
		// running endpoint. Otherwise nothing changes and no error is raised.
		if(null != pvObjectPath)
		{
			boolean changeMade = false;
			String name = getProtocolName(
							(String)pvObjectPath.getKeyValue("Name"));
			if (null != name)
			{
				// check that protocol exists
				Protocol protocol = mProtocolMap.get(name);
				if (null == protocol)
				{
					Object []args = new Object[] {pvObjectPath};
					mLogger.log(Level.INFO,
						"Cannot find Protocol for ProtocolService: {0}",
						args);
					throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						pvObjectPath.toString()));
				}

				boolean protocolRunning = mRunningProtocols.contains(name);
				if((StateChange.Enabled == requestedState) && !protocolRunning)
				{
					// The protocol is marked running before any endpoint starts, so it stays
					// marked even if a startEndpoint call throws partway through the list.
					mRunningProtocols.add(name);
					EndPoint[] eptList = protocol.getEndPoints();
					for (EndPoint ept : eptList)
					{
						// Start every enabled endpoint
						if (ept.getEnabledDefault())
						{
							protocol.startEndpoint(
								ept.getPort(),
								ept.getScheme(),
								ept.getBoundToAddress());
							mRunningEndpoints.add(ept.getName());
							changeMade = true;
						} // end if
					} // end for
				}
				else if((StateChange.Disabled == requestedState) && protocolRunning)
				{
					//  Only disable if another protocol keeps an endpoint
					//  running, since server will go away otherwise.
					if(canDisableProtocolService(pvObjectPath))
					{
						EndPoint[] eptList = protocol.getEndPoints();
						for (EndPoint ept : eptList)
						{
							if(mRunningEndpoints.contains(ept.getName()))
							{
								protocol.stopEndpoint(ept.getPort());
								mRunningEndpoints.remove(ept.getName());
								changeMade = true;
							} // end if
						} // end for
						mRunningProtocols.remove(name);
					} // end if
				} // end else if

				if(changeMade)
				{
					resetSLP();
				} // end if
			} // end if
			else
			{
				Object []args = new Object[] {pvObjectPath};
				mLogger.log(Level.INFO,
					"Cannot find Protocol Type for ProtocolService: {0}",
					args);
				throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
					pvObjectPath.toString()));
			}
		} // end if
		else
		{
			mLogger.log(Level.WARNING, "Cannot start null ProtocolService");
			throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND));
		}
	}  // setProtocolServiceEnabledState method


	/**
	* Changes the address that an existing Protocol Endpoint is using by
	* starting the endpoint's port on the new address.
	* @param objPath            ObjectPath of TCPProtocolEndpoint to check
	* @param ipObjPath          ObjectPath of IPProtocolEndpoint to bind to
	**/
	public void setTCPProtocolEndpointBindToAddress(
		CIMObjectPath objPath, CIMObjectPath ipObjPath) throws WBEMException
	{
		// Make sure we have valid ip info
		CIMInstance inst = mHandle.getInstance(ipObjPath, null);
		String tmpIP = (String) inst.getPropertyValue("IPv4Address");
		if(tmpIP == null)
			tmpIP = (String) inst.getPropertyValue("IPv6Address");
		if(tmpIP == null)
		{
			Object []args = new Object[] {objPath, ipObjPath};
			mLogger.log(Level.WARNING,
				"Cannot bind TCPProtocolEndpoint, {0}, to new " +
				"IPAddress because the specified IPProtocolEndpoint, {1}, " +
				"doesn't have an IPv4 or IPv6 address",
				args);
			throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
		} // end if

		// get existing endpoint info
		EndPoint oldEndpoint = getEndpoint(objPath);
		if (null == oldEndpoint)
		{
			throw(new WBEMException(WBEMException.CIM_ERR_NOT_FOUND));
		}

		// create ep instance to check whether the IP change is actually
		// different from existing EP (simpler then comparing with old EP)
		CIMInstance epInstance = getTCPProtocolEndpointInstance(objPath);
		// The new address is compared as a string with the current BindToAddress property. Equal
		// strings mean nothing is started and no indication is sent.
		String existingIP = (String) epInstance.getPropertyValue("BindToAddress");
		if(!tmpIP.equals(existingIP))
		{
			// Reset endpoint if valid
			IndicationManager factory = null;
			InetAddress ipAddress = null;
			try
			{
				ipAddress = InetAddress.getByName(tmpIP);
			}
			catch(UnknownHostException e)
			{
               Object []args = new Object[] {objPath, tmpIP};
               mLogger.log(Level.WARNING,
	               "Cannot bind TCPProtocolEndpoint, {0}, to " +
	               "IPAddress, {1} because it doesn't exist on this " +
	               " system.",
	               args);
			    throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
			}

			Protocol protocol = getProtocol(oldEndpoint);
			if (null == protocol)
			{
				Object []args = new Object[] {oldEndpoint};
				mLogger.log(Level.WARNING,
					"Could not find ProtocolService for specified " +
					"endpoint: {0}", args);
				throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
			} // end if
			// The scheme passed to startEndpoint is the name of the endpoint's interface type. An
			// unrecognised scheme fails before anything starts.
			ProtocolIFType proto = ProtocolIFType.getProtocolIFType(oldEndpoint.getScheme());
			if (null == proto)
			{
				Object []args = new Object[] {oldEndpoint.getScheme() };
				mLogger.log(Level.WARNING,
					"invalid protocol type: {0}",
					args);
				throw(new WBEMException(WBEMException.CIM_ERR_FAILED));
			}

			// start the endpoint's port on the new address
			protocol.startEndpoint(
				oldEndpoint.getPort(),
				proto.getName(),
				ipAddress);
   
            // Generate Indication if active subscriptions
            factory =
            	mIndicationFactoryMap.get(
            		objPath.getObjectName().toLowerCase());
            // The previous instance was captured before the rebind. The new one is rebuilt from
            // the same EndPoint object after startEndpoint.
            if (null != factory &&
        		factory.hasActiveSubscriptions(
        			IndicationType.InstanceModification))
            {
                inst = getTCPProtocolEndpointInstance(objPath, oldEndpoint);
        		factory.deliverInstanceIndication(IndicationType.InstanceModification,
        										  inst,
        										  epInstance);
            }
		} // end if
	}  // setTCPProtocolEndpointBindToAddress method

} // ProtocolServiceService
