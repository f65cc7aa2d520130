package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * An indication handler adapter that a WS_ObjectManagerAdapter instance names by its Handle.
 */
public interface IndicationHandler {
	void initialize(ProviderHandle handle) throws WBEMException;
	void start(CIMInstance adapter) throws WBEMException;
	void stop() throws WBEMException;
	void shutdown() throws WBEMException;
}
