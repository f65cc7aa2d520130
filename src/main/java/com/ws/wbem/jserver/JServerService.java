package com.ws.wbem.jserver;

import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A service that the server starts with itself, in the order of the service list.
 */
public interface JServerService {
	void initialize(WBEMServer server, ProviderHandle handle, Logger logger);
	void close() throws WBEMException;
	void reset() throws WBEMException;
}
