package com.prilaro.sdk.repository;

/** Stand-in for the host's refusal to change a locked object. */
public class ResourceLockedException extends RuntimeException {

	public ResourceLockedException(String message) {
		super(message);
	}
}
