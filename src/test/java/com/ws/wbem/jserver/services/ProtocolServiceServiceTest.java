/*
 * These tests drive the TCP protocol endpoints and the CIM-XML protocol service of a running test
 * server, both directly through ProtocolServiceService and through the WBEMServer provider
 * interface. Most tests start the shared TestServer, and the AfterEach hook stops it. The first
 * test also restarts the server itself through JWBEMServer with an edited tcppe.properties or
 * repository file, and closes it in finally blocks. Endpoints are found with an FQL predicate on
 * PortNumber, and each one is checked by opening a plain or TLS socket to its port. The last test
 * needs no server: it fills a hand-built ProtocolServiceService's package-visible maps and running
 * sets with proxy protocols.
 */
package com.ws.wbem.jserver.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.IndicationManager;
import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JWBEMServer;
import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.StateChange;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;
import com.ws.wbem.query.fql.FQLParser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The protocol endpoints of the server: started from the repository and the one-time
 * tcppe.properties, HTTPS with the TLS setting data, and managed through ProtocolServiceService.
 */
class ProtocolServiceServiceTest {

	/**
	 * Namespace for every endpoint lookup and for the setting data instance.
	 */
	private static final String NS = "root/interop";
	/**
	 * Keyless class path that serves as the base for endpoint enumeration and for building the
	 * protocol service path.
	 */
	private static final CIMObjectPath EPS = new CIMObjectPath(null, null, null, NS, "CIM_TCPProtocolEndpoint",
		null);

	/**
	 * Runs after every test, including the ones that already stopped or closed the server
	 * themselves.
	 */
	@AfterEach
	void stop() {
		TestServer.stop();
	}

	/**
	 * Binding port 0 lets the operating system pick a free port, and closing the probe in
	 * try-with-resources releases it so the server can bind it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/**
	 * Any connect failure within 2000 ms, such as a refusal, a timeout or an unresolvable host,
	 * counts as not listening.
	 */
	private static boolean listens(String host, int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 2000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The one endpoint instance on the port, through an FQL predicate. */
	private static CIMInstance endpoint(int port) throws WBEMException {
		// Narrows the CIM-XML endpoints to the one whose PortNumber equals port; port 5988, for
		// example, gives the predicate "PortNumber = 5988".
		CloseableIterator<CIMInstance> it = ProtocolServiceService.getService().getProtocolEndpointInstances(EPS,
			"CIM-XML", new FQLParser("PortNumber = " + port), null);
		CIMInstance found = it.next();
		// A second match would mean two endpoints on one port, and it fails the test.
		assertFalse(it.hasNext());
		return found;
	}

	/**
	 * EnabledState and EnabledDefault come back as UnsignedInteger16, so they are turned into int
	 * to compare with literals such as 2 (Enabled) and 3 (Disabled); other values pass through
	 * unchanged.
	 */
	private static Object value(CIMInstance inst, String name) {
		Object v = inst.getPropertyValue(name);
		return (v instanceof UnsignedInteger16) ? ((UnsignedInteger16) v).intValue() : v;
	}

	@Test
	void startsEndpointsFromTheRepositoryAndTheOneTimeFile() throws Exception {
		TestServer.start();
		Path bin = TestServer.basedir().resolve("bin");
		// After a start, the unnumbered one-time file is absent and tcppe.properties.0 exists; the
		// next start below expects tcppe.properties.1.
		assertFalse(Files.exists(bin.resolve("tcppe.properties")));
		assertTrue(Files.exists(bin.resolve("tcppe.properties.0")));
		assertTrue(listens("localhost", TestServer.httpPort()));
		assertEquals(2, value(endpoint(TestServer.httpPort()), "EnabledState"));
		// exclusive: the repository's own HTTP endpoint is disabled, by default too
		assertEquals(3, value(endpoint(5988), "EnabledState"));
		assertEquals(3, value(endpoint(5988), "EnabledDefault"));
		// Stops the server so JWBEMServer can start again from the same base directory with a new
		// one-time file.
		TestServer.stop();

		// The next file asks for an HTTP endpoint on a fresh port bound to 127.0.0.1.
		int port = freePort();
		Files.writeString(bin.resolve("tcppe.properties"),
			"cim-xml.http.portnumber=" + port + "\ncim-xml.http.ipaddress=127.0.0.1\n");
		JWBEMServer.StartJWBEMServer(new JServerProperties());
		try {
			assertTrue(Files.exists(bin.resolve("tcppe.properties.1")));
			// the endpoint the first file added is now in the repository
			assertTrue(listens("localhost", TestServer.httpPort()));
			// The 5988 endpoint stays disabled by default across the restart.
			assertEquals(3, value(endpoint(5988), "EnabledDefault"));
			assertTrue(listens("127.0.0.1", port));
			// The file's ipaddress becomes the new endpoint's BindToAddress.
			assertEquals("127.0.0.1", endpoint(port).getPropertyValue("BindToAddress"));
		} finally {
			JWBEMServer.close();
		}

		// the file's address also rebinds an endpoint that is already enabled
		Files.writeString(bin.resolve("tcppe.properties"),
			"cim-xml.http.portnumber=" + TestServer.httpPort() + "\ncim-xml.http.ipaddress=127.0.0.1\n");
		JWBEMServer.StartJWBEMServer(new JServerProperties());
		try {
			assertEquals("127.0.0.1", endpoint(TestServer.httpPort()).getPropertyValue("BindToAddress"));
		} finally {
			JWBEMServer.close();
		}

		// a stored address that no longer resolves binds to all addresses, and an entry with no
		// port starts no endpoint
		Path repository = TestServer.basedir().resolve("repository").resolve("repository.xml");
		// The regex rewrites every stored BindToAddress string value into a host under the
		// reserved .invalid domain; group $1 keeps the property element and the opening VALUE tag,
		// so only the text is replaced.
		Files.writeString(repository, Files.readString(repository).replaceAll(
			"(NAME=\"BindToAddress\" TYPE=\"string\"><VALUE>)[^<]*", "$1no-such-host.invalid"));
		// This file has no portnumber entry, only an https exclusive flag.
		Files.writeString(bin.resolve("tcppe.properties"), "cim-xml.https.exclusive=true\n");
		JWBEMServer.StartJWBEMServer(new JServerProperties());
		try {
			assertTrue(listens("localhost", TestServer.httpPort()));
			// The endpoint still listens, and its BindToAddress reads back null instead of the
			// name that cannot be resolved.
			assertEquals(null, endpoint(TestServer.httpPort()).getPropertyValue("BindToAddress"));
		} finally {
			JWBEMServer.close();
		}
	}

	@Test
	void listensWithTLSFromTheSettingData() throws Exception {
		WBEMServer server = TestServer.start();
		Path keyStore = TestServer.basedir().resolve("bin").resolve("server.p12");
		// Uses the running JDK's keytool to write an RSA key pair with a self-signed CN=localhost
		// certificate into a PKCS12 store, with "secret" as both store and key password; exit code
		// 0 must be seen before continuing.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "jserver", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore",
			keyStore.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// With only this one suite allowed on the server, the suite the handshake negotiates can
		// be checked exactly.
		String cipher = "TLS_AES_128_GCM_SHA256";

		// The first setting data instance found is the one that gets modified.
		CloseableIterator<CIMInstance> it = server.enumerateInstances(
			new CIMObjectPath("WS_ProtocolServiceSettingData", NS), true, null, TestServer.auth());
		// keytool wrote the store under the base directory's bin folder, and this value names the
		// same bin/server.p12 below a {0} prefix.
		String file = "{0}" + File.separator + "bin" + File.separator + "server.p12";
		// The same store serves as key store and trust store, the password is given
		// Base64-encoded, and mutual authentication is off so the client needs no certificate; the
		// name list limits the change to these five properties.
		server.modifyInstance(it.next().deriveInstance(new CIMProperty[] {
			new CIMProperty<String>("KeyStoreFile", CIMDataType.STRING_T, file),
			new CIMProperty<String>("TrustStoreFile", CIMDataType.STRING_T, file),
			new CIMProperty<String>("KeyStorePassword", CIMDataType.STRING_T,
				Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8))),
			new CIMProperty<String[]>("EnabledCipherSuites", CIMDataType.STRING_ARRAY_T, new String[] { cipher }),
			new CIMProperty<Boolean>("MutualAuthenticationRequired", CIMDataType.BOOLEAN_T, Boolean.FALSE) }),
			new String[] { "KeyStoreFile", "TrustStoreFile", "KeyStorePassword", "EnabledCipherSuites",
				"MutualAuthenticationRequired" }, TestServer.auth());

		int port = freePort();
		// Opens an HTTPS endpoint on a fresh port using the TLS settings just stored.
		ProtocolServiceService.getService().listenOnPortIF(EPS, "CIM-XML", port, "HTTPS", null);

		// The client trusts the self-signed certificate by loading the server's own store as its
		// trust store.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(Files.newInputStream(keyStore), "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		// Passing null key managers leaves the client without a certificate of its own, which
		// matches the server's MutualAuthenticationRequired of false.
		context.init(null, tmf.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port)) {
			socket.startHandshake();
			// A completed handshake on the configured suite shows that the server used the stored
			// key store and cipher list.
			assertEquals(cipher, socket.getSession().getCipherSuite());
		}

		Properties ports = new Properties();
		// The OMCA properties file records the ports in use: the new HTTPS port and the test
		// server's HTTP port.
		ports.load(Files.newInputStream(Path.of(JServerProperties.getOMCAPropertiesFile())));
		assertEquals(String.valueOf(port), ports.getProperty("https"));
		assertEquals(String.valueOf(TestServer.httpPort()), ports.getProperty("http"));
	}

	@Test
	void managesEndpointsAndTheProtocolService() throws Exception {
		WBEMServer server = TestServer.start();
		ProtocolServiceService pss = ProtocolServiceService.getService();
		List<String> indications = new ArrayList<String>();
		// Reports active subscriptions for every type so that every change raises an indication,
		// recorded as class, type and the current EnabledState.
		IndicationManager recorder = new IndicationManager() {
			public boolean hasActiveSubscriptions(IndicationType type) {
				return true;
			}

			public void deliverInstanceIndication(IndicationType type, CIMInstance current, CIMInstance previous) {
				indications.add(current.getClassName() + " " + type + " " + value(current, "EnabledState"));
			}
		};
		// Registered for both classes, so endpoint and service changes land in the one list.
		pss.addIndicationFactory("CIM_TCPProtocolEndpoint", recorder);
		pss.addIndicationFactory("CIM_ProtocolService", recorder);
		int port = freePort();
		CIMObjectPath ep = pss.listenOnPortIF(EPS, "CIM-XML", port, "HTTP", null).getObjectPath();
		assertTrue(listens("localhost", port));
		// Listening again on the port the server's endpoint already holds fails with
		// CIM_ERR_FAILED.
		assertEquals(WBEMException.CIM_ERR_FAILED, assertThrows(WBEMException.class,
			() -> pss.listenOnPortIF(EPS, "CIM-XML", TestServer.httpPort(), "HTTP", null)).getID());

		CIMInstance current = pss.getTCPProtocolEndpointInstance(ep);
		// The EnabledState value 5 is refused with a WBEMException, while 3 below is accepted.
		assertThrows(WBEMException.class, () -> pss.modifyTCPProtocolEndpoint(current.deriveInstance(
			new CIMProperty[] { new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
				new UnsignedInteger16(5)) }), new String[] { "EnabledState" }));
		// Setting both state and default to 3 closes the port; this is the "Modification 3" entry
		// in the list.
		pss.modifyTCPProtocolEndpoint(current.deriveInstance(new CIMProperty[] {
			new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, new UnsignedInteger16(3)),
			new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(3)) }),
			new String[] { "EnabledState", "EnabledDefault" });
		assertFalse(listens("localhost", port));
		assertEquals(3, value(pss.getTCPProtocolEndpointInstance(ep), "EnabledDefault"));

		// the last running endpoint stays, and so does the protocol service that runs it
		CIMObjectPath first = endpoint(TestServer.httpPort()).getObjectPath();
		// Disabling the server's own last endpoint throws and adds no indication.
		assertThrows(WBEMException.class, () -> pss.setProtocolEndpointEnabledState(first, StateChange.Disabled,
			false));
		CIMObjectPath service = ProtocolServiceProvider.generateProtocolServiceObjectPath(EPS, "CIM-XML");
		// The call returns without error, yet the endpoint keeps listening and the service still
		// reads EnabledState 2; it records a service modification with state 2.
		pss.setProtocolServiceEnabledState(service, StateChange.Disabled);
		assertTrue(listens("localhost", TestServer.httpPort()));
		assertTrue(pss.getProtocolServiceInstances(service, "CIM-XML", new FQLParser("EnabledState = 2"), null)
			.hasNext());
		// EnabledDefault can still be changed on the service, which stays running.
		pss.modifyProtocolServiceInstance(pss.getProtocolServiceInstance(service).deriveInstance(new CIMProperty[] {
			new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(3)) }),
			new String[] { "EnabledDefault" });
		assertEquals(3, value(pss.getProtocolServiceInstance(service), "EnabledDefault"));

		// Re-enabling reopens the port and records the first endpoint "Modification 2".
		pss.setProtocolEndpointEnabledState(ep, StateChange.Enabled, false);
		assertTrue(listens("localhost", port));

		CIMProperty<?>[] key = { new CIMProperty<String>("Name", CIMDataType.STRING_T, "loopback", true) };
		CIMObjectPath ip = server.createInstance(new CIMInstance(new CIMObjectPath(null, null, null, NS,
			"CIM_IPProtocolEndpoint", key), new CIMProperty<?>[] { key[0],
				new CIMProperty<String>("IPv4Address", CIMDataType.STRING_T, "127.0.0.1") }), TestServer.auth());
		pss.setTCPProtocolEndpointBindToAddress(ep, ip);
		assertEquals("127.0.0.1", pss.getTCPProtocolEndpointInstance(ep).getPropertyValue("BindToAddress"));
		assertTrue(listens("127.0.0.1", port));

		// Removal closes the port and makes later lookups fail with CIM_ERR_NOT_FOUND.
		pss.removeTCPProtocolEndpoint(ep);
		assertFalse(listens("localhost", port));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, assertThrows(WBEMException.class,
			() -> pss.getTCPProtocolEndpointInstance(ep)).getID());
		// The order follows the calls: create, disable, service disable, enable, rebind, delete;
		// the two refused calls added nothing.
		assertEquals(List.of("CIM_TCPProtocolEndpoint InstanceCreation 2",
			"CIM_TCPProtocolEndpoint InstanceModification 3", "CIM_ProtocolService InstanceModification 2",
			"CIM_TCPProtocolEndpoint InstanceModification 2", "CIM_TCPProtocolEndpoint InstanceModification 2",
			"CIM_TCPProtocolEndpoint InstanceDeletion 2"), indications);
	}

	@Test
	void servesEndpointsAndTheProtocolServiceAsTheirProvider() throws Exception {
		WBEMServer server = TestServer.start();
		WBEMServerAuthentication auth = TestServer.auth();
		// The same states, read through the server's provider path with authentication, match what
		// the service reports.
		assertEquals(2, value(server.getInstance(endpoint(TestServer.httpPort()).getObjectPath(), null, auth),
			"EnabledState"));
		assertEquals(2, value(server.getInstance(ProtocolServiceProvider.generateProtocolServiceObjectPath(EPS,
			"CIM-XML"), null, auth), "EnabledState"));

		int port = freePort();
		// ProtocolIFType 32768 is set as given; the Name follows the protocol:HTTP:suffix pattern
		// that the proxy helper below also uses.
		CIMInstance created = new CIMInstance(EPS, new CIMProperty<?>[] {
			new CIMProperty<String>("Name", CIMDataType.STRING_T, "CIM-XML:HTTP:new"),
			new CIMProperty<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T, new UnsignedInteger32(port)),
			new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, new UnsignedInteger16(32768)) });
		CIMObjectPath ep = server.createInstance(created, auth);
		assertTrue(listens("localhost", port));
		// Creating the same instance again fails with CIM_ERR_FAILED.
		assertEquals(WBEMException.CIM_ERR_FAILED, assertThrows(WBEMException.class,
			() -> server.createInstance(created, auth)).getID());
		// Writing 3 and then 2: the port is expected to listen only after 2, so 3 closes it and 2
		// reopens it.
		for (int state : new int[] { 3, 2 }) {
			server.modifyInstance(server.getInstance(ep, null, auth).deriveInstance(new CIMProperty[] {
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, new UnsignedInteger16(state)) }),
				new String[] { "EnabledState" }, auth);
			assertEquals(2 == state, listens("localhost", port));
		}
		// Deleting through the server closes the port and makes the instance unreachable.
		server.deleteInstance(ep, auth);
		assertFalse(listens("localhost", port));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, assertThrows(WBEMException.class,
			() -> server.getInstance(ep, null, auth)).getID());
	}

	/** A protocol with one endpoint, which records the calls that start or stop it. */
	private static Protocol protocol(String name, List<String> calls) {
		// The endpoint proxy answers getName, getEnabledDefault and getPort; every other method
		// returns null.
		EndPoint ep = (EndPoint) Proxy.newProxyInstance(EndPoint.class.getClassLoader(),
			new Class<?>[] { EndPoint.class }, (o, m, a) -> switch (m.getName()) {
				case "getName" -> name + ":HTTP:1";
				case "getEnabledDefault" -> true;
				case "getPort" -> 1;
				default -> null;
			});
		return (Protocol) Proxy.newProxyInstance(Protocol.class.getClassLoader(), new Class<?>[] { Protocol.class },
			(o, m, a) -> switch (m.getName()) {
				case "getProtocolName" -> name;
				case "getEndPoints" -> new EndPoint[] { ep };
				case "getEnabledDefault" -> true;
				// Every other Protocol method, such as startEndpoint and stopEndpoint, is logged
				// as "name method" and returns null; the ternary only lets add run inside a switch
				// expression.
				default -> calls.add(name + " " + m.getName()) ? null : null;
			});
	}

	@Test
	void disabledProtocolServiceLeavesTheRunningSet() throws Exception {
		// Built directly, without a server, so only the protocols placed in its maps are affected.
		ProtocolServiceService pss = new ProtocolServiceService();
		List<String> calls = new ArrayList<String>();
		// Each of the two protocols is marked running, together with its single endpoint
		// "name:HTTP:1".
		for (String name : new String[] { "First", "Second" }) {
			Protocol protocol = protocol(name, calls);
			pss.mProtocolMap.put(name, protocol);
			pss.mRunningProtocols.add(name);
			pss.mEndpointMap.put(name + ":HTTP:1", protocol.getEndPoints()[0]);
			pss.mRunningEndpoints.add(name + ":HTTP:1");
		}
		CIMObjectPath second = ProtocolServiceProvider.generateProtocolServiceObjectPath(EPS, "Second");
		// Disabling Second reports EnabledState 3, and enabling it reports 2 again.
		pss.setProtocolServiceEnabledState(second, StateChange.Disabled);
		assertEquals(3, value(pss.getProtocolServiceInstance(second), "EnabledState"));
		pss.setProtocolServiceEnabledState(second, StateChange.Enabled);
		assertEquals(2, value(pss.getProtocolServiceInstance(second), "EnabledState"));
		// Exactly one stop and one start, both on Second, shows that First was never touched.
		assertEquals(List.of("Second stopEndpoint", "Second startEndpoint"), calls);
	}
}
