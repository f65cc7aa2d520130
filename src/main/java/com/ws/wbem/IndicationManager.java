package com.ws.wbem;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * Receives the life cycle indications of the instances of the class it is registered for.
 */
public interface IndicationManager {
	boolean hasActiveSubscriptions(IndicationType type) throws WBEMException;
	void deliverInstanceIndication(IndicationType type, CIMInstance current, CIMInstance previous)
			throws WBEMException;
}
