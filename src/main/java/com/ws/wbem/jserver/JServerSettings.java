package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;

/**
 * Settings made by the program that starts the server rather than read from a file.
 */
public class JServerSettings {
	private static JWBEMServerProtocolData mEmbeddedData;

	/** Runs the next server embedded: its parsers are handed to data and its protocols used. */
	public static void setEmbedded(JWBEMServerProtocolData data) {
		mEmbeddedData = data;
	}
	public static boolean isEmbedded() {
		return null != mEmbeddedData;
	}
	/** The embedder's data, or null when standalone. */
	public static JWBEMServerProtocolData getEmbeddedData() {
		return mEmbeddedData;
	}
	/** The schema class name to use for a server class name; no renaming is configured. */
	public static String replaceSchemaClassName(String className) {
		return className;
	}
	private JServerSettings() {
	}
}
