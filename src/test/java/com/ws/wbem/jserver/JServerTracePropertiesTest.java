/*
 * Checks that JServerTraceProperties.store rewrites the shipped jservertrace.properties in a
 * temporary base directory while keeping every other line and comment, and that load reads the
 * stored level back.
 */
package com.ws.wbem.jserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JServerTracePropertiesTest {
	@Test
	void storeWritesTheFileThatLoadReadsWithItsComments(@TempDir Path basedir) throws Exception {
		Path file = Files.createDirectories(basedir.resolve("bin")).resolve("jservertrace.properties");
		String shipped = Files.readString(Paths.get("server", "bin", "jservertrace.properties"));
		Files.writeString(file, shipped);
		System.setProperty("com.ws.jserver.basedir", basedir.toString());
		JServerTraceProperties props = new JServerTraceProperties();
		JServerTraceProperties.setLogLevel(Level.FINE);
		props.store();
		JServerTraceProperties.setLogLevel(Level.SEVERE);
		JServerTraceProperties.load();
		assertEquals(Level.FINE, JServerTraceProperties.getLogLevel());
		// Only the loglevel line may differ; 800 and 500 are the intValue of Level.INFO and
		// Level.FINE in java.util.logging.
		assertEquals(shipped.replace("loglevel=800", "loglevel=500"), Files.readString(file));
	}
}
