/*
 * Keeps one log4j2 Logger, looked up by name through LogManager when getLogger builds the wrapper,
 * and offers debug in three forms plus info, warn and error. None of the methods adds to or
 * changes its arguments before passing them on.
 */
package com.torbetix.security.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Named logger used by PipelineLogger; every call is handed on to a log4j2 logger of the same
 * name.
 */
public final class SecureLogger {

    private final Logger logger;

    private SecureLogger(Logger logger) {
        this.logger = logger;
    }

    public static SecureLogger getLogger(String name) {
        return new SecureLogger(LogManager.getLogger(name));
    }

    public String getName() {
        return logger.getName();
    }

    public void debug(String message) {
        logger.debug(message);
    }

    /**
     * log4j2 fills each {} in the message with the next element of params, in order.
     */
    public void debug(String message, Object... params) {
        logger.debug(message, params);
    }

    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
