/*
 * Serves CIM-XML over HTTP or HTTPS using the JDK's built-in HTTP server. initialize must run
 * first, because it creates the request handler that every listening port shares.
 * createListeningPort then starts one server per port, using HTTPS when TLS settings are given,
 * and deleteListeningPort stops it. Each POST or M-POST exchange is turned into three things: a
 * lowercased header map, a requester built from the Basic Authorization header and the remote
 * address, and a call to the handler. The handler's status, headers and body are then written
 * back.
 */
package com.ws.wbem.jserver.cimxml;

import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.DaemonThreadFactory;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.RequestHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * The CIM-XML protocol over HTTP and HTTPS: each listening port is a JDK HTTP server whose
 * POST requests go to the CIMXMLRequestHandler, with the HTTP Basic credentials as the requester.
 */
public class CIMXMLClientProtocolAdapter implements ClientProtocolAdapter {
	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	/**
	 * Holds the servers by port so that deleteListeningPort can find and stop the server of a
	 * port.
	 */
	private final Map<Integer, HttpServer> mServers = new ConcurrentHashMap<Integer, HttpServer>();
	/**
	 * Set by initialize. handle dereferences it, so a request that arrives before initialize
	 * fails.
	 */
	private RequestHandler mHandler;

	/** The bundle key of ProtocolServiceFactory.properties. */
	@Override
	public String getProtocolName() {
		return "CIM-XML";
	}

	@Override
	public void initialize(WBEMServer server) {
		mHandler = new CIMXMLRequestHandler(server);
	}

	@Override
	public void createListeningPort(int port, String host, TLSInfo tlsInfo) throws WBEMException {
		try {
			// A null host binds the wildcard address, which covers all local interfaces.
			InetSocketAddress address = null == host ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
			HttpServer server;
			if (null == tlsInfo) {
				// A backlog of 0 leaves the queue length to the system default.
				server = HttpServer.create(address, 0);
			} else {
				HttpsServer https = HttpsServer.create(address, 0);
				https.setHttpsConfigurator(configurator(tlsInfo));
				server = https;
			}
			// The root context receives requests for every path.
			server.createContext("/", this::handle);
			// Each server gets its own pool of daemon threads. deleteListeningPort shuts this pool
			// down and casts it to ExecutorService, which relies on the pool being set here.
			server.setExecutor(Executors.newCachedThreadPool(new DaemonThreadFactory()));
			server.start();
			// The server is registered only after start succeeds, so a port that failed to open is
			// never in the map.
			mServers.put(port, server);
			mLogger.log(Level.INFO, "CIM-XML listening on {0}", address);
		} catch (IOException | GeneralSecurityException e) {
			// Bind failures and TLS setup failures both become CIM_ERR_FAILED, keeping the cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to listen on port " + port + ": " + e,
				null, e);
		}
	}

	@Override
	public void deleteListeningPort(int port) {
		// An unknown port is ignored.
		HttpServer server = mServers.remove(port);
		if (null != server) {
			// A delay of zero stops the server at once, without waiting for exchanges still in
			// progress.
			server.stop(0);
			((ExecutorService) server.getExecutor()).shutdown();
		}
	}

	/**
	 * TLS from the key store (and trust store, opened with the same password), with the enabled
	 * cipher suites, asking for client certificates when mutual authentication is set.
	 */
	private static HttpsConfigurator configurator(TLSInfo tls) throws IOException, GeneralSecurityException {
		// A null password is passed on as null to both KeyStore.getInstance and
		// KeyManagerFactory.init.
		char[] password = null == tls.getKeyStorePassword() ? null : tls.getKeyStorePassword().toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Without a key store, the factory is initialized with none. KeyStore.getInstance(File,
		// char[]) detects the store's type from the file itself.
		kmf.init(null == tls.getKeyStore() ? null : KeyStore.getInstance(new File(tls.getKeyStore()), password),
			password);
		// The trust store is opened with the key store's password; without a trust store, the
		// platform's default trust material applies.
		tmf.init(null == tls.getTrustStore() ? null : KeyStore.getInstance(new File(tls.getTrustStore()), password));
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use the default source of randomness.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				// Runs for each new connection and starts from the context's default parameters
				// each time.
				SSLParameters ssl = context.getDefaultSSLParameters();
				// An absent or empty cipher list keeps the default cipher suites.
				if (null != tls.getCiphers() && tls.getCiphers().length > 0)
					ssl.setCipherSuites(tls.getCiphers());
				// When mutual authentication is set, the handshake fails without a client
				// certificate; otherwise no certificate is requested.
				ssl.setNeedClientAuth(tls.isMutualAuth());
				params.setSSLParameters(ssl);
			}
		};
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// M-POST is accepted as well as POST; any other method gets 405 with an Allow header.
			if (!"POST".equals(exchange.getRequestMethod()) && !"M-POST".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Allow", "POST");
				// The value -1 tells the exchange that there is no response body.
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			// Keys are lowercased so the handler can look them up in a single case. Only the first
			// value of a repeated header is kept.
			for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
				headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
			WBEMServerAuthentication auth = new WBEMServerAuthentication(subject(headers.get("authorization")),
				exchange.getRemoteAddress().getAddress().getHostAddress());
			Map<String, String> responseHeaders = new HashMap<String, String>();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The handler fills responseHeaders and body and returns the HTTP status.
			int status = mHandler.handleRequest(headers, exchange.getRequestBody(), auth, responseHeaders, body);
			for (Map.Entry<String, String> h : responseHeaders.entrySet())
				exchange.getResponseHeaders().set(h.getKey(), h.getValue());
			// The body is buffered so that its exact length can be sent up front; an empty body is
			// sent as no body (-1).
			exchange.sendResponseHeaders(status, 0 == body.size() ? -1 : body.size());
			body.writeTo(exchange.getResponseBody());
		} finally {
			// Closing in finally ends the exchange even when the handler throws.
			exchange.close();
		}
	}

	/** The user and password of an HTTP Basic Authorization header (an empty Subject without one). */
	private static Subject subject(String authorization) {
		Subject subject = new Subject();
		// The "Basic " scheme name matches regardless of case.
		if (null != authorization && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			// Splitting with a limit of 2 keeps any further colons in the password: "user:a:b"
			// gives the user "user" and the password "a:b".
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
				StandardCharsets.UTF_8).split(":", 2);
			subject.getPrincipals().add(new UserPrincipal(credentials[0]));
			// A credential without a colon gets an empty password.
			subject.getPrivateCredentials().add(new PasswordCredential(credentials.length > 1 ? credentials[1] : ""));
		}
		return subject;
	}
}
