package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.configuration.ICurrency;

/** Stand-in for the host's currency field: local amount, local currency and exchange rate. */
public interface ICurrencyField extends IField {

	Double getLocalAmount();

	void setLocalAmount(Double amount);

	/** The currency of the local amount, or null. */
	ICurrency getLocalCurrency();

	void setExchangeRate(double rate);
}
