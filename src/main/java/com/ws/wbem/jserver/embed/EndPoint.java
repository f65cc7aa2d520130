/*
 * Describes one TCP endpoint of a protocol: its name, scheme, port, bound address and
 * enabled-by-default flag.
 */
package com.ws.wbem.jserver.embed;

import java.net.InetAddress;

import javax.wbem.WBEMException;

/**
 * A TCP endpoint of a protocol.
 */
public interface EndPoint {
	InetAddress getBoundToAddress() throws WBEMException;
	boolean getEnabledDefault() throws WBEMException;
	String getName();
	int getPort() throws WBEMException;
	/**
	 * Matched to ProtocolIFType without regard to case; an unsupported scheme leaves the endpoint
	 * instance's ProtocolIFType null.
	 */
	String getScheme() throws WBEMException;
	void setEnabledDefault(boolean enabled) throws WBEMException;
}
