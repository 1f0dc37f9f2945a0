package com.ibm.openpages.api.service;

import com.ibm.openpages.api.configuration.IConfigProperties;
import com.ibm.openpages.api.configuration.ICurrency;
import com.ibm.openpages.api.configuration.IReportingPeriod;

import java.util.Date;

/** Stand-in for the host's configuration service: registry, exchange rates, reporting period, texts. */
public interface IConfigurationService {

	IConfigProperties getConfigProperties();

	/** The currency's rate to the base currency on that day. */
	double getExchangeRate(ICurrency currency, Date date);

	IReportingPeriod getCurrentReportingPeriod();

	/** The application text of the key; the key itself when there is none. */
	String getLocalizedApplicationText(String key);
}
