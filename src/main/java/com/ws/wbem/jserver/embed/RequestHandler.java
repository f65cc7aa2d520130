package com.ws.wbem.jserver.embed;

import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Answers the requests of one protocol. The standalone adapters and an embedding
 * server call the same handler. Implementations have a constructor taking the WBEMServer.
 */
public interface RequestHandler {
	String getHandlerName();
	/**
	 * @param requestHeaders the HTTP headers, names lower-cased
	 * @param responseHeaders filled with the headers of the answer
	 * @return the HTTP status of the answer
	 */
	int handleRequest(Map<String, String> requestHeaders, InputStream body, WBEMServerAuthentication auth,
			Map<String, String> responseHeaders, OutputStream responseBody) throws IOException;
}
