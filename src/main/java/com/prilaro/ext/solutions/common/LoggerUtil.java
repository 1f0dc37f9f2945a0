/*
 * Builds one log4j logger per class simple name, caches it, and gives each its own size-rolled
 * file whose folder, pattern and level come from registry settings read once when the class loads.
 * A null class maps to the shared name "triggers". The first request for a name creates the folder
 * if needed, starts a rolling file appender, attaches it to the logger in the current logger
 * context, applies the level, refreshes the loggers and caches the result. Later calls for that
 * name return the cached logger.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.aurora.common.Environment;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.sdk.admin.registry.Registry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LoggerUtil {
	/**
	 * Keyed by logger name; an entry is added only after a setup that reached the end of the try
	 * block.
	 */
	private static Map<String, Logger> map = new HashMap<String, Logger>();
	private static final String OPENPAGES_HOME = Environment.getOpenpagesHomeDir();
	/**
	 * No separator is inserted, so the registry folder needs a trailing slash: a folder of
	 * "/logs/" gives files like "<home>/logs/Foo.log".
	 */
	private static final String FILE_DIR = OPENPAGES_HOME + Registry
			.getStringValue("/OpenPages/Solutions/ORM/Log Folder", "");
	/**
	 * False makes each newly built appender start its file empty rather than append to an existing
	 * one.
	 */
	private static boolean APPEND = false;
	private static final String PATTERN = Registry
			.getStringValue("/OpenPages/Solutions/ORM/Log Pattern", "");

	/**
	 * Compared case-insensitively against five names below; any other value, including the empty
	 * default, leaves the logger's level untouched.
	 */
	private static final String LEVEL = Registry
			.getStringValue("/OpenPages/Solutions/ORM/Log Level", ""); //DEBUG,INFO,WARN,ERROR,OFF

	/**
	 * Create logger for class
	 *
	 * @param cls class
	 * @return org.apache.logging.log4j.core.Logger
	 */
	public static Logger getLogger(Class<?> cls) {
		LoggerFactory.getLogger().debug(" Log Level value: "+LEVEL);  
		String loggerName = "";

		if (cls == null) {
			loggerName = "triggers";
		} else {
			loggerName = cls.getSimpleName();
		}
		Logger logger;

		if ((logger = map.get(loggerName)) == null) {
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			Configuration config = ctx.getConfiguration();
			logger = LoggerContext.getContext().getLogger(loggerName);
			String file = "";
			try {
				file =FILE_DIR + loggerName + ".log";
				File parentDir = new File(FILE_DIR);
				if(!parentDir.exists()){
					parentDir.mkdirs();
				}

				//config RollingFileAppender
				final Layout<String> layout = PatternLayout.newBuilder().withPattern(PATTERN).build();
				Appender appender = null;
				// Rolls the file at 10MB into compressed archives numbered by %i, for example
				// Foo-1.log.gz next to Foo.log.
				appender =RollingFileAppender
						.newBuilder()
						.withFileName(file)
						.setName(loggerName)
						.withAppend(APPEND)
						.withFilePattern(FILE_DIR + loggerName + "-%i.log.gz")
						.withPolicy(SizeBasedTriggeringPolicy.createPolicy("10MB"))
						.setLayout(layout)
						.build();
				appender.start();
				// The appender is added to the configuration and attached to this logger's config
				// in the logger's own context, before the level is set.
				config.addAppender(appender);
				logger.getContext().getConfiguration().addLoggerAppender(logger, appender);

				if("DEBUG".equalsIgnoreCase(LEVEL)){logger.setLevel(Level.DEBUG);}
				if("INFO".equalsIgnoreCase(LEVEL))	{logger.setLevel(Level.INFO);}
				if("WARN".equalsIgnoreCase(LEVEL))	{logger.setLevel(Level.WARN);}
				if("ERROR".equalsIgnoreCase(LEVEL))	{logger.setLevel(Level.ERROR);}
				if("OFF".equalsIgnoreCase(LEVEL))	{logger.setLevel(Level.OFF);}

				//refresh
				ctx.updateLoggers(config);
				// The logger is cached only on success, so a failed setup is retried on the next
				// call and the uncached logger is returned meanwhile.
				map.put(loggerName, logger);

			} catch (Exception e) {
				LoggerFactory.getLogger().error("error init custom logger - " + e.getMessage());
				return logger;
			} finally {
				LoggerFactory.getLogger().debug("Init custom logger for " + loggerName + " Successfully - see " + file);
			}
		}
		return map.get(loggerName);
	}

	/**
	 * Create default logger for triggers
	 *
	 * @return org.apache.logging.log4j.core.Logger
	 */
	public static Logger getLogger() {
		// Passing null selects the shared "triggers" logger and file.
		return getLogger(null);
	}
}
