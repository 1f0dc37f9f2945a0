package com.ibm.openpages.api.configuration;

import com.prilaro.sdk.admin.currency.Currency;

/** Stand-in for the host's currency: a view of the store's currency. */
public class CurrencyView implements ICurrency {

	private final Currency currency;

	public CurrencyView(Currency currency) {
		this.currency = currency;
	}

	public Currency currency() {
		return currency;
	}
}
