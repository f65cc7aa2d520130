package com.ws.wbem;

/**
 * The kinds of life cycle indications.
 */
public enum IndicationType {
	InstanceCreation,
	InstanceModification,
	InstanceDeletion
}
