package com.ibm.openpages.api.configuration;

/** Stand-in for the host's reporting period: the store keeps only the current one. */
public interface IReportingPeriod {

	/** The current reporting period. */
	IReportingPeriod CURRENT = new IReportingPeriod() {
	};
}
