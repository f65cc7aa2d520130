package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A protocol or provider adapter that a WS_ObjectManagerAdapter instance names by its Handle.
 */
public interface ProviderAdapter {
	void initialize(ProviderHandle handle) throws WBEMException;
	void start(CIMInstance adapter) throws WBEMException;
	void stop() throws WBEMException;
}
