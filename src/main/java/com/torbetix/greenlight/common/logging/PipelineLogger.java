package com.torbetix.greenlight.common.logging;

import com.torbetix.security.logging.SecureLogger;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/***
 * A wrapper class for configuring and implementing SecureLogger.
 * 
 */
public class PipelineLogger {

	static final String LOCAL_LOG4J2_PROPERTIES_FILE = "pipeline.scan.log4j2.properties";
	static final String TORBETIX_LOGGER = "com.torbetix";

	private static PipelineLogger instance;

	private final SecureLogger log;

	public static PipelineLogger getLog() {
		return getLog(TORBETIX_LOGGER);
	}

	/**
	 * There is one shared instance. The name is used only on the first call; later calls return
	 * that first logger whatever name they pass.
	 */
	public static PipelineLogger getLog(String name) {
		if (instance == null) {
			instance =  new PipelineLogger(name);
		}
		return instance;

	}

	private PipelineLogger(String name) {

		// This must run before SecureLogger.getLogger below, since log4j reads this property when
		// it first initializes. The path is relative to the working directory.
		File testFile = new File(LOCAL_LOG4J2_PROPERTIES_FILE);
		if (testFile.canRead()) {
			System.setProperty("log4j.configurationFile", LOCAL_LOG4J2_PROPERTIES_FILE);
			
		}

		log = SecureLogger.getLogger(name);

	}

	/** Set the logging level for this logger.
	 *
	 * @param level Appropriate level for verbosity.
	 */
	public void setLevel(Level level) {
		// This changes the shared log4j configuration. If no LoggerConfig exists for this exact
		// name, getLoggerConfig returns the nearest ancestor, and that ancestor's level is what
		// changes.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		LoggerConfig loggerConfig = config.getLoggerConfig(log.getName());
		loggerConfig.setLevel(level);
		ctx.updateLoggers(); // This causes all Loggers to refetch information from their LoggerConfig.  
		log.debug("Set level for logger name: {} to: {}", log.getName(), level);
	}

	public void debug(String message) {
		log.debug(message);
	}

	public void debug(Exception e, String message) {
		log.debug(message, e);
	}

	public void info(String message) {
		log.info(message);
	}

	public void warning(String message) {
		log.warn(message);
	}

	/** Log a message as an error.
	 *
	 * @param message The Error to report.
	 */
	public void error(String message) {
		log.error(message);
	}

	/** Log an exception as an error.
	 *
	 * @param e The Exception to report.
	 * @param message readable description of what was being attempted when the error occurred.
	 */
	public void exception(Exception e, String message) {
		log.error(message, e);
	}

}
