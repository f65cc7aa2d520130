package com.ws.wbem.jserver;

import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.security.auth.Subject;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * Test fixture: starts the real server on a fresh temporary base directory with the shipped
 * settings of server/bin, a free CIM-XML HTTP port and a users file for the sign-in stand-in
 * holding user "test", password "secret", domain ".".
 */
public final class TestServer {
	private static Path mBasedir;
	private static int mPort;
	private static WBEMServer mServer;

	public static WBEMServer start() throws Exception {
		mBasedir = Files.createTempDirectory("jserver");
		Path bin = Files.createDirectories(mBasedir.resolve("bin"));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("server", "bin"), "*.properties")) {
			for (Path file : files)
				Files.copy(file, bin.resolve(file.getFileName()));
		}
		Path users = Files.writeString(bin.resolve("wbemsec.users"), ".:test:secret\n");
		System.setProperty("com.ws.jserver.wbemsec.users", users.toString());
		try (ServerSocket probe = new ServerSocket(0)) {
			mPort = probe.getLocalPort();
		}
		return launch();
	}
	/** Stops the server and starts it again on the same base directory and port. */
	public static WBEMServer restart() throws Exception {
		stop();
		return launch();
	}
	private static WBEMServer launch() throws Exception {
		Files.writeString(mBasedir.resolve("bin").resolve("tcppe.properties"),
			"cim-xml.http.portnumber=" + mPort + "\ncim-xml.http.exclusive=true\n");
		System.setProperty("com.ws.jserver.basedir", mBasedir.toString());
		mServer = JWBEMServer.StartJWBEMServer(new JServerProperties());
		return mServer;
	}
	public static WBEMServerAuthentication auth() {
		return auth("test", "secret");
	}
	public static WBEMServerAuthentication auth(String user, String password) {
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal(user));
		subject.getPrivateCredentials().add(new PasswordCredential(password));
		return new WBEMServerAuthentication(subject, "localhost");
	}
	public static int httpPort() {
		return mPort;
	}
	public static Path basedir() {
		return mBasedir;
	}
	public static void stop() {
		if (null != mServer)
			JWBEMServer.close();
		mServer = null;
	}
	private TestServer() {
	}
}
