package com.prilaro.sdk.admin.currency;

/** Stand-in for the host's currency: its id, ISO code, symbol and exchange rate to the base. */
public class Currency {

	private final CurrencyId currencyId;
	private final String isoCode;
	private final String symbol;
	private final double rate;

	public Currency(int id, String isoCode, String symbol, double rate) {
		this.currencyId = new CurrencyId(id);
		this.isoCode = isoCode;
		this.symbol = symbol;
		this.rate = rate;
	}

	public CurrencyId getCurrencyId() {
		return currencyId;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public String getSymbol() {
		return symbol;
	}

	/** Amounts are kept to two decimals. */
	public int getFractionDigits() {
		return 2;
	}

	public double getRate() {
		return rate;
	}
}
