package com.prilaro.sdk.repository;

/** Stand-in for the host's ResourceExistsException. */
public class ResourceExistsException extends com.prilaro.sdk.common.OpenpagesException {

	public ResourceExistsException(String message) {
		super(message);
	}
}
