package com.ibm.openpages.api;

import com.prilaro.sdk.OpenpagesSession;

/** Stand-in for the host's API context: the signed-in session whose services it hands out. */
public class Context {

	private final OpenpagesSession session;

	public Context(OpenpagesSession session) {
		this.session = session;
	}

	public OpenpagesSession getSession() {
		return session;
	}
}
