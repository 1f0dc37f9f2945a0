package com.prilaro.sdk.repository;

/** Stand-in for the host's refusal of a field value that doesn't fit the field. */
public class InvalidPropertyException extends RuntimeException {

	public InvalidPropertyException(String message) {
		super(message);
	}
}
