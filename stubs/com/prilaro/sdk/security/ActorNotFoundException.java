package com.prilaro.sdk.security;

/** Stand-in for the host's ActorNotFoundException. */
public class ActorNotFoundException extends com.prilaro.sdk.common.OpenpagesException {

	public ActorNotFoundException(String message) {
		super(message);
	}
}
