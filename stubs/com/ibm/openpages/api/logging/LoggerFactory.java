package com.ibm.openpages.api.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Stand-in for the host's logger factory of the newer API: the host's log through commons-logging. */
public class LoggerFactory {

	private static final LoggerFactory FACTORY = new LoggerFactory();

	public static LoggerFactory getLoggerFactory() {
		return FACTORY;
	}

	public Log getLogger() {
		return LogFactory.getLog("host");
	}
}
