/*
 * Drives the pull enumeration calls on CIM_TCPProtocolEndpoint against one server shared by every
 * test in the class. The tests cover opening with a chunk size, pulling with the returned context
 * until the end flag, closing, expiry of an idle context, FQL filtering, and refusal of
 * unsupported options. open fixes the other enumerateInstances arguments, so each test varies only
 * the language, filter, timeout, continue-on-error flag and maximum count.
 */
package com.ws.wbem.jserver;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Pull enumerations of the TCP endpoints (the seed's 2 and the test's own). */
class PullOperationsTest {
	private static final CIMObjectPath EP = new CIMObjectPath("CIM_TCPProtocolEndpoint", "root/interop");
	private static final WBEMServerAuthentication AUTH = TestServer.auth();
	private static WBEMServer mServer;

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
	}
	@AfterAll
	static void stop() {
		TestServer.stop();
	}
	private static UnsignedInteger32 u(long value) {
		return new UnsignedInteger32(value);
	}
	private static EnumerateResponse<CIMInstance> open(String language, String filter, long timeout,
		boolean continueOnError, long max) throws WBEMException {
		return mServer.enumerateInstances(EP, true, null, language, filter, u(timeout), continueOnError, u(max), AUTH);
	}
	private static List<CIMInstance> take(EnumerateResponse<CIMInstance> r) {
		List<CIMInstance> result = new ArrayList<>();
		for (CloseableIterator<CIMInstance> it = r.getResponses(); it.hasNext();)
			result.add(it.next());
		return result;
	}
	private static void assertError(int code, Executable call) {
		assertEquals(code, assertThrows(WBEMException.class, call).getID());
	}
	@Test
	void pullsChunksUntilTheEnd() throws Exception {
		// A maximum count of 1 makes the first response carry exactly one instance plus a context
		// for the rest.
		EnumerateResponse<CIMInstance> r = open(null, null, 30, false, 1);
		List<CIMInstance> all = take(r);
		assertEquals(1, all.size());
		for (int i = 0; !r.isEnd(); i++) {
			String context = r.getContext();
			// Alternating getInstancesWithPath and getInstances on the same context shows that
			// both continue one enumeration, and each asks for at most one instance.
			r = 0 == i % 2 ? mServer.getInstancesWithPath(EP, context, u(1), AUTH)
				: mServer.getInstances(EP, context, u(1), AUTH);
			List<CIMInstance> chunk = take(r);
			assertTrue(chunk.size() <= 1);
			all.addAll(chunk);
		}
		assertNull(r.getContext());
		HashSet<Object> ports = new HashSet<>();
		all.forEach(inst -> ports.add(inst.getPropertyValue("PortNumber")));
		// Three distinct port numbers across all chunks show that every endpoint was reached
		// through the chunked pulls.
		assertEquals(3, ports.size(), all.toString());

		String context = open(null, null, 30, false, 1).getContext();
		// A closed context is invalid both for a further pull and for a second close.
		mServer.closeEnumeration(EP, context, AUTH);
		assertError(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT,
			() -> mServer.getInstancesWithPath(EP, context, u(1), AUTH));
		assertError(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT,
			() -> mServer.closeEnumeration(EP, context, AUTH));
	}
	@Test
	void unusedContextExpires() throws Exception {
		// A timeout of 1 with a maximum count of 0 returns nothing and leaves the context open;
		// sleeping 2000 ms outlasts that timeout, so the server has dropped the context.
		EnumerateResponse<CIMInstance> r = open(null, null, 1, false, 0);
		assertFalse(r.isEnd());
		Thread.sleep(2000);
		assertError(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT,
			() -> mServer.getInstancesWithPath(EP, r.getContext(), u(1), AUTH));
	}
	@Test
	void filterQuerySelects() throws Exception {
		// The OR filter matches two of the three endpoints, and with a maximum of 10 both fit in
		// the opening response, which is therefore already at the end.
		EnumerateResponse<CIMInstance> r = open("DMTF:FQL", "PortNumber = 5988 OR PortNumber = 5989", 30, false, 10);
		assertTrue(r.isEnd());
		assertEquals(2, take(r).size());
		// A comparison with no right operand is rejected when the enumeration is opened, before
		// any pull.
		assertError(WBEMException.CIM_ERR_INVALID_QUERY, () -> open("DMTF:FQL", "PortNumber =", 30, false, 10));
	}
	@Test
	void refusesWhatIsNotSupported() {
		// Timeouts 0 and 61 are both refused while 30, used elsewhere, is accepted, so the allowed
		// range lies between them.
		assertError(WBEMException.CIM_ERR_INVALID_OPERATION_TIMEOUT, () -> open(null, null, 0, false, 1));
		assertError(WBEMException.CIM_ERR_INVALID_OPERATION_TIMEOUT, () -> open(null, null, 61, false, 1));
		assertError(WBEMException.CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED, () -> open(null, null, 30, true, 1));
		assertError(WBEMException.CIM_ERR_NOT_SUPPORTED, () -> mServer.execQueryInstances(EP,
			"SELECT * FROM CIM_TCPProtocolEndpoint", "WQL", false, u(30), false, u(1), null, AUTH));
	}
}
