/*
 * Adapts the commons-logging Log interface onto an slf4j Logger obtained by name in the
 * constructor. Each call turns the message object into text and forwards it to the slf4j method of
 * the same level. commons-logging's fatal level, which slf4j lacks, is sent to error, both for
 * logging and for the enabled check.
 */
package com.fennoza.server.logger;

import org.apache.commons.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The commons-logging Log the server names in the org.apache.commons.logging.Log property, so
 * libraries logging through commons-logging (e.g. the AWS SDK) write to the server's slf4j logs.
 * commons-logging creates it by name.
 */
public class CommonsLogger implements Log {
    private final Logger logger;

    public CommonsLogger(String name) {
        // Resolves the slf4j logger once, under the same name commons-logging asked for, so output
        // appears under that library's logger name and follows its slf4j level settings.
        this.logger = LoggerFactory.getLogger(name);
    }

    /**
     * String.valueOf turns a null message into the text "null" instead of throwing, and calls
     * toString otherwise. The text is built even when the level is disabled, since no enabled
     * check comes first.
     */
    private static String text(Object message) {
        return String.valueOf(message);
    }

    @Override public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    @Override public boolean isErrorEnabled() { return logger.isErrorEnabled(); }
    /**
     * isFatalEnabled gives the same answer as isErrorEnabled, so a library that checks fatal
     * before logging sees exactly what fatal() will act on.
     */
    @Override public boolean isFatalEnabled() { return logger.isErrorEnabled(); }
    @Override public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
    @Override public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    @Override public boolean isWarnEnabled() { return logger.isWarnEnabled(); }
    @Override public void trace(Object message) { logger.trace(text(message)); }
    @Override public void trace(Object message, Throwable t) { logger.trace(text(message), t); }
    @Override public void debug(Object message) { logger.debug(text(message)); }
    @Override public void debug(Object message, Throwable t) { logger.debug(text(message), t); }
    @Override public void info(Object message) { logger.info(text(message)); }
    @Override public void info(Object message, Throwable t) { logger.info(text(message), t); }
    @Override public void warn(Object message) { logger.warn(text(message)); }
    @Override public void warn(Object message, Throwable t) { logger.warn(text(message), t); }
    @Override public void error(Object message) { logger.error(text(message)); }
    @Override public void error(Object message, Throwable t) { logger.error(text(message), t); }
    @Override public void fatal(Object message) { logger.error(text(message)); }
    @Override public void fatal(Object message, Throwable t) { logger.error(text(message), t); }
}
