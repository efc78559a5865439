/*
 * Thin static wrappers over PipelineLogger.getLog that return either the default logger or one
 * named for a given class.
 */
package com.torbetix.greenlight.factories.scanner;

import com.torbetix.greenlight.common.logging.PipelineLogger;

public class LoggerFactory {

    public static PipelineLogger getLogger() {
        return PipelineLogger.getLog();
    }

    public static PipelineLogger getLogger(final String loggedClassName) {
        return PipelineLogger.getLog(loggedClassName);
    }
}
