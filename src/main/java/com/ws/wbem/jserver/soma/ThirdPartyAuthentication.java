package com.ws.wbem.jserver.soma;

import com.ws.wbem.jserver.AuthService;

import java.util.logging.Logger;

/**
 * Base of the security plug-ins that check the users' credentials themselves:
 * a subclass checks them in authenticate(Subject, String) and then reports the
 * user with authenticate(String).
 */
public abstract class ThirdPartyAuthentication implements AuthService {

	private static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/**
	 * Records that the user has signed in.
	 * 
	 * @param userName the user whose credentials were accepted.
	 */
	protected void authenticate(String userName) {
		mLogger.fine("User " + userName + " authenticated");
	}

	@Override
	public void close() {
	}
}
