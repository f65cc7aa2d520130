/*
 * Checks a client's Windows user name and password, taken from the Subject, through
 * WindowsAuthServiceUtilities, using the provider handle stored by initialize to look up domains,
 * and returns a random session id on success; any failure throws access denied.
 */
package com.ws.wbem.jserver.soma.windows;

import com.ws.wbem.jserver.ProviderClient;
import com.ws.wbem.jserver.soma.ThirdPartyAuthentication;

import java.util.Set;
import java.util.UUID;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.ProviderHandle;

public final class WindowsAuthService extends ThirdPartyAuthentication {

	/**
	 * Static, so every instance shares the last handle set; while null, only the default domain is
	 * tried.
	 */
	private static ProviderHandle pHandle = null;
	
	@Override
	public void initialize(ProviderClient client) {
		pHandle = client;
	}
	
	@Override
	public String authenticate(Subject subject, String authInfo) throws WBEMException {
		String userName = null;
		char[] pwd = null;
		
		Set<UserPrincipal> userPrincipals = subject.getPrincipals(UserPrincipal.class);
		if (!userPrincipals.isEmpty()) {
			// Only the first principal is used; with several, the set's iteration order decides
			// which.
			userName = (userPrincipals.iterator().next()).getName();	
		}
		
		Set<PasswordCredential> pwdCredentials = subject.getPrivateCredentials(PasswordCredential.class);
		if (!pwdCredentials.isEmpty()) {
			pwd = (pwdCredentials.iterator().next()).getUserPassword();
		}
		
		if (null != userName && null != pwd) {
			// False also for a blank name or password.
			if (!WindowsAuthServiceUtilities.authenticateUser(userName, new String(pwd), pHandle)) {
				throw WBEMOperationErrors.getAccessDeniedException();
			}
            authenticate(userName);
			
			//a random UUID is used as the session id
			return UUID.randomUUID().toString();
		}
		
		// Reached when the principal or password credential is missing.
		throw WBEMOperationErrors.getAccessDeniedException();
	}

	@Override
	public void authorizeRequest(Subject subject, String operation, String namespace,
			CIMObjectPath path) throws WBEMException {
		
	}

	@Override
	public void sessionCompleted(String sessionId) {
		
	}
	
}
