/*
 * Starts the server through TestServer and proves its HTTP port accepts a connection. It then
 * stops the server, expects the connection to be refused, and checks that the log file under the
 * base directory records both the start and the shutdown.
 */
package com.ws.wbem.jserver;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class JWBEMServerTest {
	@Test
	void startListensAndLogsAndStopCloses() throws Exception {
		TestServer.start();
		int port = TestServer.httpPort();
		new Socket("localhost", port).close();
		TestServer.stop();
		assertThrows(IOException.class, () -> new Socket("localhost", port).close());
		Path log = TestServer.basedir().resolve("logs").resolve("jserver0.log");
		String text = Files.readString(log);
		assertTrue(text.contains("Starting J WBEM Server") && text.contains("Shutdown called!"), text);
	}
}
