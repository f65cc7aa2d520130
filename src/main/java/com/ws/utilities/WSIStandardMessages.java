package com.ws.utilities;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The server's standard messages, read from the properties bundle of the same name.
 */
public final class WSIStandardMessages {
	// Only the properties format: the class of the same name is not a ResourceBundle.
	private static final ResourceBundle mMessages = ResourceBundle.getBundle(
		"com.ws.utilities.WSIStandardMessages",
		ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

	/** The message of the key, with the arguments (may be null) put in its {n} places. */
	public static String getMessage(String key, Object[] args) {
		return MessageFormat.format(mMessages.getString(key), args);
	}
	private WSIStandardMessages() {
	}
}
