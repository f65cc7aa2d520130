package com.ws.wbem.query;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * A query in one query language: parsed by initialize, then applied to instances.
 */
public interface WBEMQuery {
	/**
	 * @return false when the query is malformed
	 */
	boolean initialize(String query) throws WBEMException;
	/**
	 * @return the class the query selects from, or null when the language names none
	 */
	String getFromClassName();
	/**
	 * @return whether the instance meets the query's condition
	 */
	boolean evaluate(CIMInstance instance) throws WBEMException;
	/**
	 * @return the instance cut down to the selected properties, with its path
	 */
	CIMInstance apply(CIMInstance instance) throws WBEMException;
}
