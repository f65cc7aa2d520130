/*
 * Represents a WBEM protocol service that starts, stops and removes its TCP endpoints and keeps an
 * enabled-by-default flag.
 */
package com.ws.wbem.jserver.embed;

import java.net.InetAddress;

import javax.wbem.WBEMException;

/**
 * A WBEM protocol service and its endpoints.
 */
public interface Protocol {
	void close();
	boolean getEnabledDefault() throws WBEMException;
	EndPoint[] getEndPoints();
	/**
	 * Used as the Name key of the protocol's CIM_ProtocolService instance and as the first part of
	 * its endpoint Names.
	 */
	String getProtocolName();
	void removeEndpoint(EndPoint endpoint) throws WBEMException;
	void setEnabledDefault(boolean enabled) throws WBEMException;
	EndPoint startEndpoint(int port, String scheme, InetAddress address) throws WBEMException;
	void stopEndpoint(int port) throws WBEMException;
}
