package com.prilaro.sdk;

import com.prilaro.sdk.repository.RepositoryService;

/**
 * Stand-in for the host's session: signed in for a user of the scenario, it hands out the services
 * over the one store.
 */
public class OpenpagesSession {

	private final String userName;

	private OpenpagesSession(String userName) {
		this.userName = userName;
	}

	/** The host's sign-in: only a user and password that the scenario defines are accepted. */
	public static OpenpagesSession signIn(String userName, String password) {
		String known = HostStore.get().passwords.get(userName);
		if (known == null || !known.equals(password)) {
			throw new SecurityException("Sign-in refused for " + userName);
		}
		return new OpenpagesSession(userName);
	}

	public String getUserName() {
		return userName;
	}

	public RepositoryService getRepositoryService() {
		return new RepositoryService(this);
	}
}
