package com.ws.wbem.jserver;

/**
 * What a pull hands out: instances (PullInstances) or instances with their paths
 * (PullInstancesWithPath).
 */
enum OperationIteratorType {
	INSTANCE,
	INSTANCEWITHPATH
}
