package com.ws.wbem.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

import com.ws.wbem.query.fql.FQLParser;

/**
 * A WQL query: SELECT * | p1, p2, ... FROM Class [WHERE condition]; the condition is read and
 * evaluated as a DMTF filter query.
 */
class WQLQuery implements WBEMQuery {
	private static final Pattern SELECT = Pattern.compile(
		"\\s*SELECT\\s+(\\*|\\w+(?:\\s*,\\s*\\w+)*)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private String mClassName;
	/** null for SELECT * */
	private String[] mProperties;
	/** null when there is no WHERE clause */
	private FQLParser mCondition;

	@Override
	public boolean initialize(String query) {
		Matcher m = SELECT.matcher(null == query ? "" : query);
		if (!m.matches())
			return false;
		mCondition = new FQLParser();
		if (null != m.group(3) && !mCondition.initialize(m.group(3)))
			return false;
		mClassName = m.group(2);
		mProperties = "*".equals(m.group(1)) ? null : m.group(1).split("\\s*,\\s*");
		return true;
	}
	@Override
	public String getFromClassName() {
		return mClassName;
	}
	@Override
	public boolean evaluate(CIMInstance instance) throws WBEMException {
		return mCondition.evaluate(instance);
	}
	@Override
	public CIMInstance apply(CIMInstance instance) {
		return instance.filterProperties(mProperties);
	}
}
