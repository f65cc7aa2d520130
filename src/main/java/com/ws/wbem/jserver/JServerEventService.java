package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * A service that delivers the events that providers raise to their subscriptions.
 */
public interface JServerEventService extends JServerService {
	void deliverEvent(CIMInstance event, CIMInstance[] subscriptions) throws WBEMException;
}
