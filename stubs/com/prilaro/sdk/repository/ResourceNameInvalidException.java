package com.prilaro.sdk.repository;

/** Stand-in for the host's ResourceNameInvalidException. */
public class ResourceNameInvalidException extends com.prilaro.sdk.common.OpenpagesException {

	public ResourceNameInvalidException(String message) {
		super(message);
	}
}
