package com.ws.logging;

import java.text.MessageFormat;

/**
 * Writes to System.err, for failures met where the server's log can not be trusted (the log
 * itself failed, or the server is about to exit).
 */
public final class FailSafeLog {
	public static void failSafe(Throwable t) {
		t.printStackTrace();
	}
	/** The message is a MessageFormat pattern when arguments are given. */
	public static void failSafe(String msg, Object... args) {
		System.err.println((null == args || 0 == args.length) ? msg : MessageFormat.format(msg, args));
	}
	public static void failSafe(String msg, Throwable t, Object... args) {
		failSafe(msg, args);
		failSafe(t);
	}
	private FailSafeLog() {
	}
}
