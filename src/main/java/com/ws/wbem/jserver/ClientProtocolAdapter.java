package com.ws.wbem.jserver;

import com.ws.wbem.client.adapter.common.TLSInfo;

import javax.wbem.WBEMException;

/**
 * A WBEM protocol that listens on TCP ports and hands its requests to the server.
 * Implementations are named in ProtocolServiceFactory.properties and need a
 * public no-argument constructor.
 */
public interface ClientProtocolAdapter {
	String getProtocolName();
	void initialize(WBEMServer server) throws WBEMException;
	/**
	 * Listens on the port, on all addresses when host is null, with TLS when tlsInfo is not null.
	 */
	void createListeningPort(int port, String host, TLSInfo tlsInfo) throws WBEMException;
	void deleteListeningPort(int port);
}
