package com.prilaro.sdk.common;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's checked exception base. */
public class OpenpagesException extends Exception {

	public OpenpagesException() {
	}

	public OpenpagesException(String message) {
		super(message);
	}

	public ErrorMessage getErrorMessage() {
		return new ErrorMessage(getMessage());
	}

	public List<Object> getParameters() {
		return new ArrayList<Object>();
	}

	public Throwable getOriginalCause() {
		return getCause();
	}
}
