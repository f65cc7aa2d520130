package com.ws.wbem.query;

import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;

import com.ws.wbem.query.fql.FQLParser;

/**
 * Creates the query of a query language: WQL or DMTF:FQL (names case-insensitive).
 */
public class WBEMQueryLanguageFactory {
	/**
	 * @throws WBEMException CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED for another language
	 */
	public static WBEMQuery getQuery(String language) throws WBEMException {
		if ("WQL".equalsIgnoreCase(language))
			return new WQLQuery();
		if (FQLParser.LANGUAGE.equalsIgnoreCase(language))
			return new FQLParser();
		throw WBEMOperationErrors.getUnknownQueryLanguageException(null, language, null, null);
	}
}
