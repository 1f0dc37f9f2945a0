package com.prilaro.sdk.repository;

/** Stand-in for the host's ResourceNotFoundException. */
public class ResourceNotFoundException extends com.prilaro.sdk.common.OpenpagesException {

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
