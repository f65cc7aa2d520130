package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.TCPProtocolEndpointProvider;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * WS-related implementation of a protocol.
 * 
 */
public class JServerProtocol extends WSBaseProvider implements Protocol
{

	private final String m_Protocol;
	private boolean m_DefaultEnabled;
	/**
	 * Endpoints are looked up by port, and the first match wins.
	 */
	private final ArrayList<JServerEndpointHTTP> m_Endpoints;
	private final ClientProtocolAdapter m_Adapter;

	/**
	 * Instantiates a new Protocol
	 * 
	 * @param inProtocol
	 *            The String name of the WBEM protocol
	 * @param inEnabledDefault
	 *            The initial enabled default
	 * @param inHandle
	 *            The provider handle
	 * @param inServer
	 *            The WBEM server (unused)
	 * @param inAdapter
	 *            The adapter that opens and closes listening ports
	 * @throws WBEMException
	 *             if error occurs
	 */
	public JServerProtocol(final String inProtocol, final boolean inEnabledDefault, final ProviderHandle inHandle,
			final WBEMServer inServer, final ClientProtocolAdapter inAdapter) throws WBEMException
	{
		super();

		m_Endpoints = new ArrayList<JServerEndpointHTTP>();
		m_Adapter = inAdapter;

		// save our protocol type.
		m_Protocol = inProtocol;

		m_DefaultEnabled = inEnabledDefault;

		initialize(inHandle);
	}

	/**
	 * Add an endpoint that this protocol owns.
	 * 
	 * @param inEndpoint
	 *            The endpoint to add; null is ignored
	 * @throws WBEMException
	 *             On error
	 */
	public void addEndpoint(final JServerEndpointHTTP inEndpoint) throws WBEMException
	{
		// Ports are not checked for duplicates; an endpoint on a port already in the list is never
		// found by getJServerEndpoint.
		if (null != inEndpoint)
		{
			m_Endpoints.add(inEndpoint);
		}
	}

	/**
	 * Stops all endpoints of this protocol.
	 */
	@Override
	public void close()
	{
		// Each failure is caught, including Errors, so one endpoint cannot keep the rest open.
		// Endpoints stay in the list; only their ports are closed.
		final EndPoint[] endpoints = getEndPoints();

		if (null != endpoints)
		{
			final Logger logger = Logger.getLogger("com.ws.wbem.jserver");

			for (final EndPoint endpoint : endpoints)
			{
				if (null != endpoint)
				{
					try
					{
						logger.log(Level.INFO, "Stopping end point {0}", endpoint);

						stopEndpoint(endpoint.getPort());
					}
					catch (final Throwable t)
					{
						final LogRecord logRec = new LogRecord(Level.WARNING, "Stopping end point {0} failed");
						logRec.setParameters(new Object[]
						{ endpoint });
						logRec.setThrown(t);
						logger.log(logRec);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.Protocol#getEnabledDefault()
	 */
	@Override
	public boolean getEnabledDefault()
	{
		return m_DefaultEnabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.Protocol#getEndPoints()
	 */
	@Override
	public EndPoint[] getEndPoints()
	{
		// Returns a copy, so callers cannot change m_Endpoints through it.
		return m_Endpoints.toArray(new EndPoint[m_Endpoints.size()]);
	}

	/**
	 * Returns the endpoint listening on the given port.
	 * 
	 * @param inPort
	 *            The port to look for
	 * @return the matching JServerEndpointHTTP, or null if none.
	 */
	private JServerEndpointHTTP getJServerEndpoint(final int inPort)
	{
		JServerEndpointHTTP retEndpoint = null;

		for (JServerEndpointHTTP endpoint : m_Endpoints)
		{
			if (endpoint.getPort() == inPort)
			{
				retEndpoint = endpoint;
				break;
			}
		}

		return retEndpoint;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.Protocol#getProtocolName()
	 */
	@Override
	public String getProtocolName()
	{
		return m_Protocol;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.Protocol#removeEndpoint(com.ws.wbem.jserver.embed.EndPoint)
	 */
	@Override
	public void removeEndpoint(final EndPoint inEndpoint) throws WBEMException
	{
		// The order is: close the port, drop the endpoint from the list, delete the repository
		// instance. If the endpoint is not in the list, the port has already been closed and the
		// exception skips the deletion.
		if (null != inEndpoint)
		{
			// First stop this listening port.
			stopEndpoint(inEndpoint.getPort());

			// Now remove the endpoint
			if (!m_Endpoints.remove(inEndpoint))
			{
				mLogger.log(Level.WARNING, "Could not remove endpoint {0} from protocol {1}", new Object[]
				{ inEndpoint, m_Protocol });
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
			}

			// Finally, delete the corresponding CIM_TCPProtocolEndpoint
			final CIMObjectPath nsPath = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
					"", null);
			final CIMObjectPath endpointPath = TCPProtocolEndpointProvider.generateTCPProtocolEndpointObjectPath(
					nsPath, m_Protocol, inEndpoint.getName());

			mInternalProvider.deleteInstance(cleanSystemName(endpointPath));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.Protocol#setEnabledDefault(boolean)
	 */
	@Override
	public void setEnabledDefault(final boolean inIsEnabled) throws WBEMException
	{
		// update CIM_ProtocolService for our protocol
		final EnabledDefault desiredEnabledDefault = EnabledDefault.getEnabledDefault(inIsEnabled);
		final CIMObjectPath cimPath = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
				"", null);
		final CIMInstance psInst = ProtocolServiceService.getService().getProtocolServiceInstance(cimPath, this);

		CIMInstance updatedInst = null;
		final UnsignedInteger16 edPropVal = (UnsignedInteger16) psInst.getPropertyValue("EnabledDefault");
		// Here a missing EnabledDefault counts as Enabled, unlike the endpoint-level setter, which
		// assumes Disabled.
		EnabledDefault currentEnabledDef = (null != edPropVal) ? EnabledDefault.getEnabledDefault(edPropVal.intValue())
				: EnabledDefault.Enabled;

		if (null == currentEnabledDef || desiredEnabledDefault != currentEnabledDef)
		{
			final CIMProperty[] props = new CIMProperty[]
			{ new CIMProperty("EnabledDefault", CIMDataType.UINT16_T,
					new UnsignedInteger16(desiredEnabledDefault.getValue())) };

			updatedInst = psInst.deriveInstance(props);

			// Now persist the modified instance.
			mInternalProvider.modifyInstance(updatedInst, new String[]
			{ "EnabledDefault" });

			m_DefaultEnabled = inIsEnabled;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.Protocol#startEndpoint(int, java.lang.String, java.net.InetAddress)
	 */
	@Override
	public EndPoint startEndpoint(final int inPort, final String inScheme, final InetAddress inBoundedAddress)
			throws WBEMException
	{
		// An existing endpoint is matched by port alone; inScheme is then ignored, so its scheme
		// never changes.
		JServerEndpointHTTP endpoint = getJServerEndpoint(inPort);

		if (null != endpoint)
		{
			// Restart with a new binding when the address differs, including a change from a bound
			// address to null. Otherwise the same port is simply opened again.
			if ((null == endpoint.getBoundToAddress() && null != inBoundedAddress)
					|| (null != endpoint.getBoundToAddress() && !endpoint.getBoundToAddress().equals(inBoundedAddress)))
			{
				endpoint.resetEndpoint(inPort, inBoundedAddress);
			}
			else
			{
				endpoint.startEndpoint();
			}
		}
		else
		{
			// The new endpoint is opened before it is recorded; if opening throws, neither the
			// repository nor m_Endpoints is changed.
			final String name = TCPProtocolEndpointProvider.generateNameValue(m_Protocol, inScheme);

			// The protocol name comes from the adapter, not m_Protocol, and the cached enabled
			// default starts as true. The repository instance is created with EnabledState
			// Disabled.
			endpoint = new JServerEndpointHTTP(m_Adapter, name, inPort, ProtocolIFType.getProtocolIFType(inScheme),
					m_Adapter.getProtocolName(), inBoundedAddress, true, mHandle);
			endpoint.startEndpoint();

			final CIMInstance tcpEndpoint = TCPProtocolEndpointProvider.generateTCPProtocolEndpointInstance(
					new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), "", null), this,
					endpoint, EnabledState.Disabled);

			// Finally, add the new TCPProtocoleEndpoint instance to the repository; if that fails
			// the port is closed again.
			try
			{
				mInternalProvider.createInstance(cleanSystemName(tcpEndpoint));
			}
			catch (final WBEMException e)
			{
				endpoint.stopEndpoint();
				throw e;
			}
			m_Endpoints.add(endpoint);
		}

		return endpoint;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.Protocol#stopEndpoint(int)
	 */
	@Override
	public void stopEndpoint(final int inPort)
	{
		// An unknown port is silently ignored.
		final JServerEndpointHTTP endpoint = getJServerEndpoint(inPort);

		if (null != endpoint)
		{
			endpoint.stopEndpoint();
		}
	}

}
