package com.ws.wbem.jserver;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;

/**
 * The security plug-in: each operation is authenticated, then authorized, and
 * its session completed when it ends.
 */
public interface AuthService {
	void initialize(ProviderClient client) throws WBEMException;
	/**
	 * @return the session id of the authenticated user.
	 */
	String authenticate(Subject subject, String host) throws WBEMException;
	void authorizeRequest(Subject subject, String operation, String sessionId, CIMObjectPath path)
			throws WBEMException;
	void sessionCompleted(String sessionId);
	void close();
}
