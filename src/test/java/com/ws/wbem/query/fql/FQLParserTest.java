/*
 * These tests evaluate FQLParser queries against one fixed instance that holds a string key, a
 * uint32, a boolean, a NaN real and a null string. They cover comparisons by value kind, operator
 * precedence, null handling, refusal of malformed queries, and the static evaluate helper that
 * filters a single instance by query language, query and property list.
 */
package com.ws.wbem.query.fql;

import static org.junit.jupiter.api.Assertions.*;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

import org.junit.jupiter.api.Test;

class FQLParserTest {
	/**
	 * Name is "web", Port 5988, Enabled true, Ratio NaN and Note null, while Missing is not a
	 * property at all.
	 */
	private static final CIMInstance INST = new CIMInstance(new CIMObjectPath("CIM_X", "root/interop"),
		new CIMProperty<?>[] {
			new CIMProperty<String>("Name", CIMDataType.STRING_T, "web", true),
			new CIMProperty<UnsignedInteger32>("Port", CIMDataType.UINT32_T, new UnsignedInteger32(5988)),
			new CIMProperty<Boolean>("Enabled", CIMDataType.BOOLEAN_T, Boolean.TRUE),
			new CIMProperty<Double>("Ratio", CIMDataType.REAL64_T, Double.NaN),
			new CIMProperty<String>("Note", CIMDataType.STRING_T, null) });

	private static boolean matches(String query) throws WBEMException {
		return new FQLParser(query).evaluate(INST);
	}
	@Test
	void comparesByKind() throws Exception {
		// Property names match without regard to case ("port"), but string values are compared
		// with case ("WEB" is not "web").
		assertTrue(matches("port = 5988"));
		// Numbers compare across forms: 5.988e3 is 5988, which satisfies both bounds.
		assertTrue(matches("Port > 5987.5 and Port <= 5.988e3"));
		assertFalse(matches("Name = 'WEB'"));
		// Double and single quotes both delimit strings; "WEB" sorts before "web", and "web" sorts
		// before "x".
		assertTrue(matches("Name <> \"WEB\" AND Name < 'x'"));
		assertTrue(matches("Enabled = true"));
		// A numeric property never equals a string literal, even one with the same digits.
		assertFalse(matches("Port = '5988'"));
		// NaN makes both = and <> false.
		assertFalse(matches("Ratio = 1 OR Ratio <> 1"));
	}
	@Test
	void notBindsTighterThanAndThanOr() throws Exception {
		// AND binds tighter: (false AND false) OR true gives true, while the parenthesised form
		// gives false AND true, which is false.
		assertTrue(matches("Port = 1 AND Port = 2 OR Name = 'web'"));
		assertFalse(matches("Port = 1 AND (Port = 2 OR Name = 'web')"));
		// NOT applies only to Port = 1, so true AND false gives false; a NOT over the whole AND
		// would give true.
		assertFalse(matches("NOT Port = 1 AND Name = 'x'"));
	}
	@Test
	void nullOnlyMatchesIsNull() throws Exception {
		// A null property and an absent one are both IS NULL.
		assertTrue(matches("Note IS NULL AND Missing IS NULL AND Port IS NOT NULL"));
		// Every comparison with a null or missing value is false, so even the = and <> pair fails.
		assertFalse(matches("Note = 'x' OR Note <> 'x' OR Missing < 1"));
	}
	@Test
	void malformedQueriesAreRefused() {
		// initialize returns false for an empty query, dangling operators, unbalanced parentheses,
		// a missing operator, an unterminated string, a doubled operator, a keyword used as a
		// property name and a stray character.
		for (String bad : new String[] {"", "Port =", "Port = 1 AND", "(Port = 1", "Port = 1)", "Port 1",
				"Name = 'x", "Port == 1", "AND = 1", "Port = 1 # 2"})
			assertFalse(new FQLParser().initialize(bad), bad);
		// The query constructor instead throws CIM_ERR_INVALID_QUERY.
		assertEquals(WBEMException.CIM_ERR_INVALID_QUERY,
			assertThrows(WBEMException.class, () -> new FQLParser("Port =")).getID());
	}
	@Test
	void filtersOneInstance() throws Exception {
		// The language name matches without regard to case, and the property list keeps only Name.
		CloseableIterator<CIMInstance> it = FQLParser.evaluate(INST, "dmtf:fql", "Port = 5988",
			new String[] {"Name"}, WBEMOperation.ENUMERATEINSTANCES);
		assertEquals(1, it.next().getPropertyCount());
		assertFalse(it.hasNext());
		assertFalse(FQLParser.evaluate(INST, "DMTF:FQL", "Port = 1", null, WBEMOperation.ENUMERATEINSTANCES)
			.hasNext());
		// With no language and no query, the same instance object comes back unfiltered.
		assertSame(INST, FQLParser.evaluate(INST, null, null, null, WBEMOperation.ENUMERATEINSTANCES).next());
		// Any other language is refused with CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED.
		assertEquals(WBEMException.CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED, assertThrows(WBEMException.class,
			() -> FQLParser.evaluate(INST, "WQL", "Port = 1", null, WBEMOperation.ENUMERATEINSTANCES)).getID());
	}
}
