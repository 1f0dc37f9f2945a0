package com.prilaro.aurora.common.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Stand-in for the host's own logger: the host's log4j2 logger. */
public class LoggerFactory {

	public static Logger getLogger() {
		return LogManager.getLogger("host");
	}

	/** A named logger through slf4j. */
	public static org.slf4j.Logger getSimpleLogger(String name) {
		return org.slf4j.LoggerFactory.getLogger(name);
	}
}
