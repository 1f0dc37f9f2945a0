package com.prilaro.sdk.repository;

/** Stand-in for the host's LocationNotFoundException. */
public class LocationNotFoundException extends com.prilaro.sdk.common.OpenpagesException {

	public LocationNotFoundException(String message) {
		super(message);
	}
}
