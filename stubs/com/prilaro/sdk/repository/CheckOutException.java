package com.prilaro.sdk.repository;

import com.prilaro.sdk.common.OpenpagesException;

/** Stand-in for the host's refusal to check out an object that is checked out already. */
public class CheckOutException extends OpenpagesException {

	public CheckOutException(String message) {
		super(message);
	}
}
