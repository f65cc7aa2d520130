package com.ws.wbem.jserver;

import java.util.Set;

import javax.security.auth.Subject;
import javax.wbem.client.UserPrincipal;

/**
 * Who makes a request and from where: the Subject holds the UserPrincipal and
 * PasswordCredential that the protocol received.
 */
public final class WBEMServerAuthentication {
	private final Subject mSubject;
	private final String mHost;

	public WBEMServerAuthentication(Subject subject, String host) {
		mSubject = subject;
		mHost = host;
	}
	public Subject getSubject() {
		return mSubject;
	}
	public String getHost() {
		return mHost;
	}
	public String getUserName() {
		if(null == mSubject)
			return null;
		Set<UserPrincipal> users = mSubject.getPrincipals(UserPrincipal.class);
		return users.isEmpty() ? null : users.iterator().next().getName();
	}
}
