package com.prilaro.sdk.common;

/** Stand-in for the host's unchecked exception for a bad argument, by error number. */
public class InvalidArgumentException extends RuntimeException {

	public InvalidArgumentException(int errorNumber) {
		super("Invalid argument (" + errorNumber + ")");
	}
}
