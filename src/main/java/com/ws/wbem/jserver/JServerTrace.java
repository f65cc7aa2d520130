package com.ws.wbem.jserver;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

import javax.wbem.WBEMException;

/**
 * Sets up the "com.ws.wbem.jserver" logger from jservertrace.properties: its level and one
 * FileHandler (directory, file name pattern, size, count, "xml" or text format).
 */
public class JServerTrace {
	// Held so that the logger, and the handler set on it, are not collected.
	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	private static FileHandler mHandler;

	/** Closes the handler of an earlier call, then reads the trace properties and sets up a new one. */
	public static synchronized void initTrace() throws WBEMException {
		close();
		try {
			JServerTraceProperties.load();
			File dir = new File(JServerTraceProperties.getLogFileDirectory());
			dir.mkdirs();
			mHandler = new FileHandler(new File(dir, JServerTraceProperties.getLogFileName()).getPath(),
				Integer.parseInt(JServerTraceProperties.getMaxLogFileSize()),
				Integer.parseInt(JServerTraceProperties.getNumberOfLogs()), true);
		} catch (IOException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to initialize tracing: " + e, null, e);
		}
		mHandler.setFormatter("xml".equalsIgnoreCase(JServerTraceProperties.getLogFormat())
			? new XMLFormatter() : new SimpleFormatter());
		mLogger.setUseParentHandlers(false);
		mLogger.setLevel(JServerTraceProperties.getLogLevel());
		mLogger.addHandler(mHandler);
	}
	public static synchronized void close() {
		if (null != mHandler) {
			mLogger.removeHandler(mHandler);
			mHandler.close();
			mHandler = null;
		}
	}
}
