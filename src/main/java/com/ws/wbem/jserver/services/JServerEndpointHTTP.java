package com.ws.wbem.jserver.services;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.TCPProtocolEndpointProvider;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * WS-related implementation of an endpoint.
 * 
 */
public class JServerEndpointHTTP extends WSBaseProvider implements EndPoint
{

	private final String m_Name;
	private final int m_Port;
	private final ProtocolIFType m_ProtocolIFType;
	private final String m_Protocol;
	/**
	 * The only connection setting that changes after construction; resetEndpoint replaces it. Null
	 * means no host is passed to the adapter, which then receives only the port.
	 */
	private InetAddress m_BoundedAddress;
	/**
	 * Cached copy of EnabledDefault; setEnabledDefault changes it only after the repository
	 * instance has been modified.
	 */
	private boolean m_DefaultEnabled;
	private final ClientProtocolAdapter m_Adapter;

	/**
	 * Instantiates a new endpoint
	 * 
	 * @param inAdapter
	 *            The adapter that opens and closes the listening port
	 * @param inName
	 *            The name of the endpoint
	 * @param inPort
	 *            The port to listen on
	 * @param inProtocolIFType
	 *            The protocol interface type (HTTP or HTTPS)
	 * @param inProtocol
	 *            The String name of the WBEM protocol
	 * @param inBoundedAddress
	 *            The address to bind to, or null
	 * @param inDefaultEnabled
	 *            The initial enabled default
	 * @param inHandle
	 *            The provider handle
	 * @throws WBEMException
	 *             if error occurs
	 */
	public JServerEndpointHTTP(final ClientProtocolAdapter inAdapter, final String inName, final int inPort,
			final ProtocolIFType inProtocolIFType, final String inProtocol, final InetAddress inBoundedAddress,
			final boolean inDefaultEnabled, final ProviderHandle inHandle) throws WBEMException
	{
		super();

		m_Adapter = inAdapter;
		m_Name = inName;
		m_Port = inPort;
		m_ProtocolIFType = inProtocolIFType;
		m_Protocol = inProtocol;
		m_BoundedAddress = inBoundedAddress;
		m_DefaultEnabled = inDefaultEnabled;
		initialize(inHandle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.EndPoint#getBoundToAddress()
	 */
	@Override
	public InetAddress getBoundToAddress()
	{
		return m_BoundedAddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.EndPoint#getEnabledDefault()
	 */
	@Override
	public boolean getEnabledDefault()
	{
		return m_DefaultEnabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.EndPoint#getName()
	 */
	@Override
	public String getName()
	{
		return m_Name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.EndPoint#getPort()
	 */
	@Override
	public int getPort()
	{
		return m_Port;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.EndPoint#getScheme()
	 */
	@Override
	public String getScheme()
	{
		// The scheme comes from the interface type (HTTP or HTTPS), not from m_Protocol, which
		// names the WBEM protocol.
		return m_ProtocolIFType.getName();
	}
	
	/**
	 * Builds the TLS settings from the protocol service's setting data instance.
	 * 
	 * @return the TLS settings, or null if they are invalid or unavailable
	 */
	private TLSInfo getTLSInfo()
	{
		// Stays null unless every step below succeeds, so any failure leaves startEndpoint passing
		// null TLS settings to the adapter.
		TLSInfo tlsInfo = null;

		try {
			final CIMObjectPath protocolServiceClassPath = ProtocolServiceProvider.generateProtocolServiceObjectPath(
					new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), "", null), m_Protocol);
			
			// Only the first associated setting data class is used; any further ones are ignored.
			CloseableIterator<CIMClass> i = mHandle.associatorClasses(protocolServiceClassPath,
					"CIM_ElementSettingData", JServerSettings.replaceSchemaClassName("WS_ProtocolServiceSettingData"),
					"ManagedElement", "SettingData", false);

			if (i.hasNext()) {
				final CIMClass cimClass = i.next();
				final CIMObjectPath classPath = new CIMObjectPath(null, null, null, protocolServiceClassPath
						.getNamespace(), cimClass.getName(), null);

				CloseableIterator<CIMInstance> ii = mHandle.enumerateInstances(classPath, null);
				// Only the first instance of that class is read.
				if (ii.hasNext()) {
					
					boolean mutualAuth = false;
					boolean validateCertHostName = false;
						String keyStore = null;
					String trustStore = null;
					
					String[] ciphers = null;
					String errorCipher = null;
					

					final CIMInstance inst = ii.next();

					// get the list of ciphers.
					ciphers = (String[]) inst.getPropertyValue("EnabledCipherSuites");
					// Ciphers are checked before anything else; a single invalid suite means no
					// TLSInfo is built at all.
					errorCipher = CipherUtilities.validateCiphers(ciphers);
					if (null != errorCipher ) {
						mLogger.log(Level.SEVERE, "the SettingData instance, {0}, contains the following invalid ciphers: {1}", new Object[] {inst.getObjectPath(), errorCipher});
					} else {					
						
						String basedir = JServerProperties.getBasedir();
												
						// determine if we need to perform mutual authentication
						Boolean b = (Boolean) inst.getPropertyValue("MutualAuthenticationRequired");
						// Absent boolean properties leave the defaults at false.
						if (null != b) {
							mutualAuth = b;
						}
						
						b = (Boolean) inst.getPropertyValue("ValidateCertHostName");
						if (null != b) {
							validateCertHostName = b.booleanValue();
						}
						
						// get the keystore and truststore files.
						keyStore = (String) inst.getPropertyValue("KeyStoreFile");
						if (keyStore != null)
						{
							// {0} in the stored path is replaced by basedir, e.g.
							// "{0}/conf/server.ks" with basedir "/opt/js" gives
							// "/opt/js/conf/server.ks". MessageFormat treats single quotes as
							// quoting, so an apostrophe in a path must be doubled.
							keyStore = MessageFormat.format(keyStore, basedir);
						}

						trustStore = (String) inst.getPropertyValue("TrustStoreFile");
						if (trustStore != null)
						{
							trustStore = MessageFormat.format(trustStore, basedir);
						}

						
						// get the password used to access the keystore
						final String keyStorePassword = (String) inst
						.getPropertyValue("KeyStorePassword");
						
						String decryptedKeyStorePassword = null;
						try {
							decryptedKeyStorePassword = TLSInfo.decryptPassword(keyStorePassword);
						} catch (Exception e) {
							// A password that cannot be decrypted is only logged; tlsInfo then
							// stays null.
							mLogger.log(Level.WARNING, "Could not decrypt keystore password in SettingData instance {0}", new Object[] {classPath});
						}
						if ( null != decryptedKeyStorePassword )
						{
							// Key store and trust store paths may still be null here; only the
							// cipher check and a decrypted password are required.
							tlsInfo = new TLSInfo(mutualAuth, validateCertHostName, keyStore, decryptedKeyStorePassword, trustStore, ciphers);
						}
					}
				}
			}
		} catch (final WBEMException e) {
			// Only WBEMException is handled; a property of an unexpected type fails its cast and
			// that exception reaches the caller.
			final Object[] msgObjs = { m_Protocol, e.getMessage() };
			mLogger.log(Level.SEVERE, "Caught error trying to get TLSInfo for protocol {0}: {1}", msgObjs);
		}

		return tlsInfo;

	}

	/**
	 * Reset the end point.
	 * 
	 * @param inPort
	 *            The port of the endpoint (unused)
	 * @param inBoundedAddress
	 *            The new address to which the endpoint should bind.
	 * @throws WBEMException
	 *             If reset fails.
	 */
	public void resetEndpoint(int inPort, final InetAddress inBoundedAddress) throws WBEMException
	{
		// The old listener is closed by port before the address changes, then reopened on the same
		// m_Port. inPort is ignored. If startEndpoint throws, the endpoint stays stopped but keeps
		// the new address.
		stopEndpoint();
		m_BoundedAddress = inBoundedAddress;
		startEndpoint();
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.wbem.jserver.embed.EndPoint#setEnabledDefault(boolean)
	 */
	@Override
	public void setEnabledDefault(final boolean inIsEnabled) throws WBEMException
	{
		// update CIM_TCPProtocolEndpoint for our protocol if it differs from what was
		// passed in.
		final EnabledDefault desiredEnabledDefault = EnabledDefault.getEnabledDefault(inIsEnabled);
		final CIMObjectPath cimPath = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
				"", null);
		final CIMObjectPath classPath = TCPProtocolEndpointProvider.generateTCPProtocolEndpointObjectPath(cimPath,
				m_Protocol, m_Name);

		// The repository instance, not m_DefaultEnabled, decides whether a write is needed.
		final CIMInstance inst = mInternalProvider.getInstance(cleanSystemName(classPath), null);

		CIMInstance modifiedInst = null;
		
		final UnsignedInteger16 edPropVal = (UnsignedInteger16) inst.getPropertyValue("EnabledDefault");
		// A missing EnabledDefault counts as Disabled, so disabling an endpoint without the
		// property writes nothing.
		final EnabledDefault enabledDefault = (null != edPropVal) ? EnabledDefault.getEnabledDefault(edPropVal
				.intValue()) : EnabledDefault.Disabled;
		
		// A stored value that maps to no EnabledDefault also forces a write.
		if (null == enabledDefault || desiredEnabledDefault != enabledDefault)
		{
			final CIMProperty[] props = new CIMProperty[]
			{ new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(desiredEnabledDefault.getValue())) };

			modifiedInst = deriveInstance(inst, props);

			// Now persist the modified instance.
			mInternalProvider.modifyInstance(modifiedInst, new String[]
			{ "EnabledDefault" });
			
			m_DefaultEnabled = inIsEnabled;
		}
	}

	/**
	 * Opens the listening port, with TLS settings for HTTPS.
	 * @throws WBEMException  
	 */
	public void startEndpoint() throws WBEMException
	{
		TLSInfo tlsInfo = null;
		// getHostName may trigger a reverse name lookup; the adapter is given a host name, not the
		// address.
		String host = (m_BoundedAddress != null) ? m_BoundedAddress.getHostName() : null;

		// Only HTTPS gets TLS settings; for HTTPS a null from getTLSInfo is still passed on.
		if (m_ProtocolIFType == ProtocolIFType.HTTPS) {
			tlsInfo = getTLSInfo();
		}
		m_Adapter.createListeningPort(m_Port, host, tlsInfo);
		writePortValue(m_Port, m_ProtocolIFType);
	}

	/**
	 * Closes the listening port.
	 */
	public void stopEndpoint()
	{
		m_Adapter.deleteListeningPort(m_Port);
	}
	
	/**
	 * This writes the protocol and port used to a properties file in simple property format. 
	 * Protocol is used as the key, port value as value.  Protocol will be either http or https, depending on the protocol
	 * the port is used for.
	 * 
	 * This helps simplify starting up other applications dependent on the web server. 
	 * @param port  port used for the protocol
	 * @param inProtocolIFType is http or https.
	 */
	private void writePortValue(int port, ProtocolIFType inProtocolIFType)
	{
		// The file is opened in append mode, so each call adds a line such as "https=5989";
		// java.util.Properties keeps the last value when a key repeats.
		final String fileName = JServerProperties.getOMCAPropertiesFile();
		if (fileName != null )
		{
			String name = inProtocolIFType.toString().toLowerCase();
			   FileOutputStream fileOut;
			try {
				fileOut = new FileOutputStream(fileName, true);
			
					StringBuffer sb = new StringBuffer(name);
					sb.append("=");
			        sb.append(port);
			        sb.append("\n");  // output in properties format so java.util.Properties can open it.
			    byte[] portLine = null;
			        try {
			        	portLine = sb.toString().getBytes("UTF-8");
					} catch (Exception e1) {
						// ignore;
					}
					
			        if (portLine == null || portLine.length == 0)
			        {
			        	mLogger.warning("error writing port info to properties file for protocol:" + name);
			        }else{
			        	fileOut.write(portLine);
			        	fileOut.close();
			        }
			}catch (Exception e) {
				mLogger.warning("error writing port info to properties file for protocol:" + name);
		   }
			
		}

	}



}
