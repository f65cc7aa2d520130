package com.ws.wbem.jserver;

import com.ws.logging.FailSafeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The server's settings, read from <basedir>/bin/jserver.properties. The base directory is the
 * System property com.ws.jserver.basedir (default: the working directory); the file is read
 * again when that property changes. A value may hold {0} for the base directory.
 */
public class JServerProperties {
	private static String mBasedir;
	private static Properties mProperties;

	public static String getBasedir() {
		return System.getProperty("com.ws.jserver.basedir", System.getProperty("user.dir"));
	}
	public static String getPropertiesDirectory() {
		return getBasedir() + File.separator + "bin";
	}
	public static String getRepositoryAdapter() {
		return getProperty("com.ws.jserver.repository.adapter");
	}
	public static String getRepositoryDirectory() {
		return getProperty("com.ws.jserver.repository.directory");
	}
	public static String getSecurityPlugin() {
		return getProperty("com.ws.jserver.security.plugin");
	}
	public static String getInteropNamespace() {
		return getProperty("com.ws.jserver.interop.namespace");
	}
	public static String getMaxNumberRequestThreads() {
		return getProperty("com.ws.jserver.request.threads");
	}
	public static int getMaxObjectsPerNonPullRequest() {
		return Integer.parseInt(getProperty("com.ws.jserver.nonpull.maxobjects"));
	}
	public static String getNumberProviderThreads() {
		return getProperty("com.ws.jserver.provider.threads");
	}
	/** The class name of the ThreadFactory for request threads, or null for the default. */
	public static String getProviderThreadFactory() {
		return getProperty("com.ws.jserver.provider.threadfactory");
	}
	/** The file that the HTTP endpoints append their ports to, or null. */
	public static String getOMCAPropertiesFile() {
		return getProperty("com.ws.jserver.omca.propertiesfile");
	}
	private static synchronized String getProperty(String key) {
		String basedir = getBasedir();
		if (!basedir.equals(mBasedir)) {
			mProperties = new Properties();
			mBasedir = basedir;
			try (InputStream in = new FileInputStream(getPropertiesDirectory() + File.separator
				+ "jserver.properties")) {
				mProperties.load(in);
			} catch (IOException e) {
				FailSafeLog.failSafe(e);
			}
		}
		String value = mProperties.getProperty(key);
		return (null == value) ? null : MessageFormat.format(value, basedir);
	}
}
