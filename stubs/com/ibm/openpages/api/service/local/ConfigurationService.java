package com.ibm.openpages.api.service.local;

import com.ibm.openpages.api.configuration.CurrencyView;
import com.ibm.openpages.api.configuration.IConfigProperties;
import com.ibm.openpages.api.configuration.ICurrency;
import com.ibm.openpages.api.configuration.IReportingPeriod;
import com.ibm.openpages.api.service.IConfigurationService;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.admin.currency.Currency;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host's configuration service over the store: registry settings, the exchange
 * rate in force on a day (the latest dated rate from that day or before, else the currency's own
 * rate), the one reporting period and the application texts.
 */
public class ConfigurationService implements IConfigurationService {

	@Override
	public IConfigProperties getConfigProperties() {
		return path -> HostStore.get().registry.get(path);
	}

	@Override
	public double getExchangeRate(ICurrency currency, Date date) {
		Currency known = ((CurrencyView) currency).currency();
		TreeMap<Date, Double> rates = HostStore.get().exchangeRates.get(known.getIsoCode());
		Map.Entry<Date, Double> rate = rates == null || date == null ? null : rates.floorEntry(new Date(date.getTime()));
		return rate == null ? known.getRate() : rate.getValue();
	}

	@Override
	public IReportingPeriod getCurrentReportingPeriod() {
		return IReportingPeriod.CURRENT;
	}

	@Override
	public String getLocalizedApplicationText(String key) {
		return HostStore.get().strings.getOrDefault(key, key);
	}
}
