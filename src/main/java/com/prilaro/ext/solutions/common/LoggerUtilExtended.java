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
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LoggerUtilExtended extends LoggerUtil {
	/**
	 * This cache is separate from the parent class's map; the same name can be set up in both
	 * classes, each adding its own appender.
	 */
	private static Map<String, Logger> map = new HashMap<String, Logger>();
	private static final String OPENPAGES_HOME = Environment.getOpenpagesHomeDir();
	private static final String FILE_DIR = OPENPAGES_HOME + Registry
			.getStringValue("/OpenPages/Solutions/ORM/Log Folder", "");
	private static boolean APPEND = false;
	private static final String PATTERN = Registry
			.getStringValue("/OpenPages/Solutions/ORM/Log Pattern", "");

	private static final String LEVEL = Registry
			.getStringValue("/OpenPages/Solutions/ORM/Log Level", ""); //DEBUG,INFO,WARN,ERROR,OFF

	/**
	 * The path is shared across calls, so the finally message may report another logger's file if
	 * calls run concurrently.
	 */
	private static String file = "";


	public static Logger getLogger(String name) {
		LoggerFactory.getLogger().debug(" Log Level value"+LEVEL);
		String loggerName = "";

		if (name == null) {
			loggerName = "triggers";
		} else {
			loggerName = name;
		}

		Logger logger;

		if ((logger = map.get(loggerName)) == null) {

			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			Configuration config = ctx.getConfiguration();

			try {
				file =FILE_DIR + loggerName + ".log";
				File parentDir = new File(FILE_DIR);
				if (!parentDir.exists()) {
					parentDir.mkdirs();
					// logger is always null at this point.
					LoggerFactory.getLogger().debug(loggerName + " created the logger..." + logger );
				}

				//Create Pattern Layout
				final Layout<String> layout = PatternLayout.newBuilder().withPattern(PATTERN).build();

				//Create the Rolling File Appender
				Appender appender =RollingFileAppender
						.newBuilder()
						.withFileName(file)
						.setName(loggerName)
						.withAppend(APPEND)
						.withFilePattern(FILE_DIR + loggerName + "-%i.log.gz")
						.withPolicy(SizeBasedTriggeringPolicy.createPolicy("10MB"))
						.setLayout(layout)
						.build();
				appender.start();

				//Attach the appender to the Logger config
				config.addAppender(appender);
				// Level.getLevel returns null for unknown or empty names, and both the reference
				// and the config then receive a null level.
				Level level = Level.getLevel(LEVEL);
				AppenderRef appenderRef = AppenderRef.createAppenderRef(loggerName, level, null);
				// additivity is false, so events do not also reach parent loggers, and the file
				// holds only this logger's output.
				LoggerConfig loggerConfig = LoggerConfig.createLogger(false, level, loggerName, "true", new AppenderRef[] {
						appenderRef }, null, config, null);
				loggerConfig.addAppender(appender, level, null);
				config.addLogger(loggerName, loggerConfig);

				//Update the context with the new config
				ctx.updateLoggers(config);
				// The cached logger is taken from ctx after the update so that it picks up the new
				// LoggerConfig.
				map.put(loggerName, ctx.getLogger(loggerName));


			} catch (Exception e) {
				LoggerFactory.getLogger().error("error init custom logger - " + loggerName + ". Error Message: " + e
						.getMessage());
				return ctx.getLogger(loggerName);
			} finally {
				LoggerFactory.getLogger().debug("Init custom logger for " + loggerName + " Successfully - see " + file);
			}
		}
		// When setup failed, an uncached context logger is returned; setup is attempted again on the next call.
		return map.get(loggerName);
	}
	/**
	 * Get the log file location based on logger name
	 * @param loggerName the name of the logger
	 * @return the log file location
	 */
	public static String getLoggerPath(String loggerName) {
		// The path is built the same way as the appender's file name, but it exists only once
		// getLogger has run for that name.
		return FILE_DIR + loggerName + ".log";
	}

	/**
	 * Get the log file location based on the logger class
	 * @param loggerClass the class of the logger
	 * @return the log file location
	 */
	public static String getLoggerPath(Class loggerClass) {
		return FILE_DIR + loggerClass.getSimpleName() + ".log";
	}

}
