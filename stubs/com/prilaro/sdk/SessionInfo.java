package com.prilaro.sdk;

/** Stand-in for the host's information on a session: its user. */
public class SessionInfo {

	private final String userName;

	SessionInfo(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
