package com.prilaro.sdk.admin.currency;

/** Stand-in for the host's exchange rate of a currency to the base currency. */
public class ExchangeRate {

	private final double rate;

	public ExchangeRate(double rate) {
		this.rate = rate;
	}

	public double getRate() {
		return rate;
	}
}
