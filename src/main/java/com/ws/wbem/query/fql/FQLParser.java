package com.ws.wbem.query.fql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.WBEMQuery;

/**
 * A DMTF filter query (DSP0212): comparisons (=, &lt;&gt;, &lt;, &lt;=, &gt;, &gt;=) between
 * properties and string, number or boolean literals, IS [NOT] NULL, NOT, AND, OR (in that order
 * of precedence) and parentheses. Property names are case-insensitive; strings compare
 * case-sensitively, numbers by value whatever their CIM type. A comparison with a NULL or
 * missing property, or between values of different kinds (e.g. a string and a number), is
 * false. Keywords are case-insensitive.
 */
public class FQLParser implements WBEMQuery {
	public static final String LANGUAGE = "DMTF:FQL";
	/** A word, a number, a "string" or 'string' (with \ escapes), or an operator (group 5). */
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:([A-Za-z_]\\w*)"
		+ "|([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?)"
		+ "|\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|(<>|<=|>=|[=<>()]))");
	private static final List<String> KEYWORDS = List.of("AND", "OR", "NOT", "IS", "NULL");

	private Predicate<CIMInstance> mCondition = instance -> true;
	/** The tokens while a query is parsed: keywords (upper-cased) and operators as Strings, Names, Literals. */
	private List<Object> mTokens;
	private int mPos;

	/** A query that every instance meets, until initialize reads one. */
	public FQLParser() {
	}
	/**
	 * @throws WBEMException CIM_ERR_INVALID_QUERY when the query is malformed
	 */
	public FQLParser(String query) throws WBEMException {
		if (!initialize(query))
			throw WBEMOperationErrors.getInvalidQueryException(null, LANGUAGE, query, null, null);
	}
	/**
	 * The filter query as a predicate, or null when there is none.
	 * @throws WBEMException CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED for a language other than
	 *         DMTF:FQL, CIM_ERR_INVALID_QUERY for a malformed query
	 */
	public static FQLParser getFilter(CIMObjectPath path, String queryLanguage, String query, WBEMOperation op)
		throws WBEMException {
		if (null == query)
			return null;
		if (!LANGUAGE.equalsIgnoreCase(queryLanguage))
			throw new WBEMException(WBEMException.CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED,
				op + " " + path + ": filter query language not supported: " + queryLanguage);
		return new FQLParser(query);
	}
	/**
	 * The instance, filtered to the property list, if it meets the query (or the query is null).
	 * @throws WBEMException as getFilter
	 */
	public static CloseableIterator<CIMInstance> evaluate(CIMInstance instance, String queryLanguage,
		String query, String[] propertyList, WBEMOperation op) throws WBEMException {
		FQLParser filter = getFilter(instance.getObjectPath(), queryLanguage, query, op);
		if (null != filter && !filter.evaluate(instance))
			return new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance>emptyList());
		return new CloseableAddableIterator<CIMInstance>(
			Collections.singletonList(instance.filterProperties(propertyList)));
	}
	@Override
	public boolean initialize(String query) {
		String text = null == query ? "" : query;
		Matcher m = TOKEN.matcher(text);
		mTokens = new ArrayList<Object>();
		mPos = 0;
		int end = 0;
		for (; m.region(end, text.length()).lookingAt(); end = m.end()) {
			String word = m.group(1);
			if (null != m.group(2))
				mTokens.add(new Literal(new BigDecimal(m.group(2))));
			else if (null != m.group(5))
				mTokens.add(m.group(5));
			else if (null == word)
				mTokens.add(new Literal((null != m.group(3) ? m.group(3) : m.group(4)).replaceAll("\\\\(.)", "$1")));
			else if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))
				mTokens.add(new Literal(Boolean.valueOf(word)));
			else
				mTokens.add(KEYWORDS.contains(word.toUpperCase()) ? word.toUpperCase() : new Name(word));
		}
		try {
			Predicate<CIMInstance> condition = or();
			if (!text.substring(end).isBlank() || mPos < mTokens.size())
				return false;
			mCondition = condition;
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	/** null: a filter query names no class. */
	@Override
	public String getFromClassName() {
		return null;
	}
	@Override
	public boolean evaluate(CIMInstance instance) throws WBEMException {
		return mCondition.test(instance);
	}
	/** The instance unchanged: a filter query selects no properties. */
	@Override
	public CIMInstance apply(CIMInstance instance) {
		return instance;
	}
	private Predicate<CIMInstance> or() {
		Predicate<CIMInstance> left = and();
		while (accept("OR"))
			left = left.or(and());
		return left;
	}
	private Predicate<CIMInstance> and() {
		Predicate<CIMInstance> left = not();
		while (accept("AND"))
			left = left.and(not());
		return left;
	}
	private Predicate<CIMInstance> not() {
		return accept("NOT") ? not().negate() : primary();
	}
	private Predicate<CIMInstance> primary() {
		if (accept("(")) {
			Predicate<CIMInstance> inner = or();
			expect(")");
			return inner;
		}
		Function<CIMInstance, Object> left = operand();
		if (accept("IS")) {
			boolean isNull = !accept("NOT");
			expect("NULL");
			return instance -> (null == left.apply(instance)) == isNull;
		}
		Object op = next();
		if (!List.of("=", "<>", "<", "<=", ">", ">=").contains(op))
			throw new IllegalArgumentException("comparison expected");
		Function<CIMInstance, Object> right = operand();
		return instance -> compare((String)op, left.apply(instance), right.apply(instance));
	}
	private Function<CIMInstance, Object> operand() {
		Object token = next();
		if (token instanceof Name name)
			return instance -> instance.getPropertyValue(name.name());
		if (token instanceof Literal literal)
			return instance -> literal.value();
		throw new IllegalArgumentException("property or literal expected");
	}
	private static boolean compare(String op, Object left, Object right) {
		left = comparable(left);
		right = comparable(right);
		if (null == left || null == right || left.getClass() != right.getClass())
			return false;
		@SuppressWarnings("unchecked")
		int c = ((Comparable<Object>)left).compareTo(right);
		switch (op) {
			case "=": return 0 == c;
			case "<>": return 0 != c;
			case "<": return c < 0;
			case "<=": return c <= 0;
			case ">": return c > 0;
			default: return c >= 0;
		}
	}
	/**
	 * Numbers as BigDecimal, char16 as String; null for what cannot be compared (arrays, references, NaN,
	 * infinities).
	 */
	private static Object comparable(Object value) {
		if (value instanceof BigDecimal)
			return value;
		if (value instanceof Number number)
			return Double.isFinite(number.doubleValue()) ? new BigDecimal(value.toString()) : null;
		if (value instanceof Character)
			return value.toString();
		return value instanceof String || value instanceof Boolean ? value : null;
	}
	private boolean accept(String token) {
		if (mPos < mTokens.size() && token.equals(mTokens.get(mPos))) {
			mPos++;
			return true;
		}
		return false;
	}
	private void expect(String token) {
		if (!accept(token))
			throw new IllegalArgumentException(token + " expected");
	}
	private Object next() {
		if (mPos >= mTokens.size())
			throw new IllegalArgumentException("unexpected end");
		return mTokens.get(mPos++);
	}
	private record Name(String name) {
	}
	private record Literal(Object value) {
	}
}
