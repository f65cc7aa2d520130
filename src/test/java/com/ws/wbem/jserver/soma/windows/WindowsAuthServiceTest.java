/*
 * These tests check sign-in through the Windows plug-in against the users file named by the
 * com.ws.jserver.wbemsec.users system property. Each check is a class enumeration in root/interop
 * whose iterator is closed at once, and a refusal shows up as CIM_ERR_ACCESS_DENIED. One server is
 * shared by all tests. The domain test appends a CORP user to the file and creates a CORP
 * WS_WindowsDomain instance, which changes which domains are tried, and deletes that instance in a
 * finally block.
 */
package com.ws.wbem.jserver.soma.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in: the Windows plug-in through the wbemsec stand-in and its users file. */
class WindowsAuthServiceTest {
	private static WBEMServer mServer;

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
	}

	@AfterAll
	static void stop() {
		TestServer.stop();
	}

	private static void enumerate(WBEMServerAuthentication auth) throws WBEMException {
		// Any authenticated operation serves; closing the iterator right away frees it after the
		// access check has passed.
		mServer.enumerateClasses(new CIMObjectPath("", "root/interop"), false, true, false, auth).close();
	}

	private static void assertDenied(WBEMServerAuthentication auth) {
		assertEquals(WBEMException.CIM_ERR_ACCESS_DENIED,
				assertThrows(WBEMException.class, () -> enumerate(auth)).getID());
	}

	@Test
	void listedUserSignsIn() throws Exception {
		enumerate(TestServer.auth());
	}

	@Test
	void otherCredentialsAreDenied() {
		// A wrong password, an unknown user and an empty Subject with no credentials are each
		// refused.
		assertDenied(TestServer.auth("test", "wrong"));
		assertDenied(TestServer.auth("nobody", "secret"));
		assertDenied(new WBEMServerAuthentication(new Subject(), "localhost"));
	}

	@Test
	void windowsDomainsChooseTheDomainsTried() throws Exception {
		// Appends an entry for alice with password pw under domain CORP.
		Files.writeString(Path.of(System.getProperty("com.ws.jserver.wbemsec.users")), "CORP:alice:pw\n",
				StandardOpenOption.APPEND);
		CIMProperty<?>[] name = { new CIMProperty<String>("Name", CIMDataType.STRING_T, "CORP", true) };
		CIMObjectPath domain = new CIMObjectPath(null, null, null, "root/interop", "WS_WindowsDomain", name);
		// Until CORP is configured as a domain, alice is refused.
		assertDenied(TestServer.auth("alice", "pw"));
		// Created with the default test credentials while those still work.
		mServer.createInstance(new CIMInstance(domain, name), TestServer.auth());
		try {
			enumerate(TestServer.auth("alice", "pw"));
			// test is listed only under the default domain ".", which is no longer tried
			assertDenied(TestServer.auth());
		} finally {
			// Deleted as alice because the default test user is refused while CORP is the
			// configured domain.
			mServer.deleteInstance(domain, TestServer.auth("alice", "pw"));
		}
	}
}
