package com.ws.wbem.jserver.embed;

/**
 * What an embedding server offers: its protocols, and where it takes the request handlers.
 */
public interface JWBEMServerProtocolData {
	Protocol[] getSupportedProtocols();
	void setParser(String name, RequestHandler handler);
}
