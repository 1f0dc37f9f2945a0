package com.prilaro.sdk.admin;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.admin.currency.Currency;
import com.prilaro.sdk.admin.currency.CurrencyId;
import com.prilaro.sdk.admin.currency.CurrencyNotFoundException;
import com.prilaro.sdk.admin.currency.ExchangeRate;
import com.prilaro.sdk.admin.registry.Registry;

/** Stand-in for the host's administration service: registry entries and currencies. */
public class AdminService {

	public String getEntryValue(String path, String defaultValue) {
		return Registry.getStringValue(path, defaultValue);
	}

	/** The first currency of the store is the base currency. */
	public Currency getBaseCurrency() {
		return HostStore.get().currencies.values().iterator().next();
	}

	public Currency getCurrency(CurrencyId id) throws CurrencyNotFoundException {
		for (Currency currency : HostStore.get().currencies.values()) {
			if (currency.getCurrencyId().equals(id)) {
				return currency;
			}
		}
		throw new CurrencyNotFoundException(String.valueOf(id));
	}

	public ExchangeRate getExchangeRate(CurrencyId id) throws CurrencyNotFoundException {
		return new ExchangeRate(getCurrency(id).getRate());
	}
}
