package com.prilaro.sdk.admin.currency;

/** Stand-in for the host's CurrencyNotFoundException. */
public class CurrencyNotFoundException extends com.prilaro.sdk.common.OpenpagesException {

	public CurrencyNotFoundException(String message) {
		super(message);
	}
}
