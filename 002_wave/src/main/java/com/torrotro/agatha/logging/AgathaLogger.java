/*
 * Looks up an SLF4J logger by name and forwards each level's message and arguments unchanged.
 * SLF4J therefore fills {} placeholders and logs a trailing Throwable argument as the exception.
 */
package com.torrotro.agatha.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log that script log messages go to, with SLF4J-style placeholders.
 */
public class AgathaLogger {

    private final Logger logger;

    public AgathaLogger(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }
}
