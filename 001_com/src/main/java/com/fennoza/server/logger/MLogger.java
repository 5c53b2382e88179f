/*
 * Adapts the mchange (c3p0) MLogger interface onto one logback Logger passed in at construction.
 * Levelled calls funnel through write, which maps the mchange level with toLevel and calls the
 * matching logback method. Calls with parameters are first formatted with java.text.MessageFormat.
 * logp and logrb drop the source class and method names, while entering, exiting and throwing log
 * them at trace. Level and additivity changes go to the wrapped logback logger itself, so they
 * affect every user of that logger.
 */
package com.fennoza.server.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.mchange.v2.log.MLevel;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A c3p0/mchange logger writing to a logback logger. mchange levels follow java.util.logging:
 * SEVERE is logged as error, WARNING as warn, INFO as info, CONFIG and FINE as debug, below as
 * trace. Handlers, filters and resource bundles are not supported.
 */
public class MLogger implements com.mchange.v2.log.MLogger {
    private final Logger logger;

    public MLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Compares numeric level values rather than identity, so any level between two thresholds
     * falls into the lower band. For example, CONFIG (700, between FINE at 500 and INFO at 800)
     * maps to DEBUG, and FINER, FINEST and ALL fall through to TRACE.
     */
    private static Level toLevel(MLevel level) {
        int value = level.intValue();
        if (value >= MLevel.SEVERE.intValue()) return Level.ERROR;
        if (value >= MLevel.WARNING.intValue()) return Level.WARN;
        if (value >= MLevel.INFO.intValue()) return Level.INFO;
        if (value >= MLevel.FINE.intValue()) return Level.DEBUG;
        return Level.TRACE;
    }

    /**
     * Leaves the message untouched when there are no parameters or no message, so braces and
     * quotes in plain messages print literally. Otherwise MessageFormat fills {0}, {1} and so on:
     * "pool {0} has {1} connections" with ["main", 5] gives "pool main has 5 connections".
     */
    private static String format(String msg, Object[] params) {
        return params == null || params.length == 0 || msg == null ? msg : MessageFormat.format(msg, params);
    }

    /**
     * OFF has the highest value, so without this early return toLevel would place it in the ERROR
     * band and log messages meant to be suppressed.
     */
    private void write(MLevel level, String msg, Throwable t) {
        if (level == MLevel.OFF) {
            return;
        }
        // Switches on the int code of the mapped logback level. TRACE is the default branch, so
        // anything not matched above is still logged, at trace.
        switch (toLevel(level).toInt()) {
            case Level.ERROR_INT: logger.error(msg, t); break;
            case Level.WARN_INT: logger.warn(msg, t); break;
            case Level.INFO_INT: logger.info(msg, t); break;
            case Level.DEBUG_INT: logger.debug(msg, t); break;
            default: logger.trace(msg, t); break;
        }
    }

    @Override public String getName() { return logger.getName(); }
    @Override public void log(MLevel l, String msg) { write(l, msg, null); }
    /**
     * Wraps the single parameter in a one-element array so it fills {0}. A null param still counts
     * as one parameter and prints as "null".
     */
    @Override public void log(MLevel l, String msg, Object param) { write(l, format(msg, new Object[]{param}), null); }
    @Override public void log(MLevel l, String msg, Object[] params) { write(l, format(msg, params), null); }
    @Override public void log(MLevel l, String msg, Throwable t) { write(l, msg, t); }
    /**
     * The source class and method are discarded; only the message is written.
     */
    @Override public void logp(MLevel l, String srcClass, String srcMeth, String msg) { write(l, msg, null); }
    /**
     * Delegates to log so parameters are formatted exactly as in the plain log overloads.
     */
    @Override public void logp(MLevel l, String srcClass, String srcMeth, String msg, Object param) { log(l, msg, param); }
    @Override public void logp(MLevel l, String srcClass, String srcMeth, String msg, Object[] params) { log(l, msg, params); }
    @Override public void logp(MLevel l, String srcClass, String srcMeth, String msg, Throwable t) { write(l, msg, t); }
    /**
     * The resource bundle name is ignored and msg is logged as is, without any lookup.
     */
    @Override public void logrb(MLevel l, String srcClass, String srcMeth, String rb, String msg) { write(l, msg, null); }
    @Override public void logrb(MLevel l, String srcClass, String srcMeth, String rb, String msg, Object param) { log(l, msg, param); }
    @Override public void logrb(MLevel l, String srcClass, String srcMeth, String rb, String msg, Object[] params) { log(l, msg, params); }
    @Override public void logrb(MLevel l, String srcClass, String srcMeth, String rb, String msg, Throwable t) { write(l, msg, t); }
    /**
     * entering and exiting skip the level mapping and always log at trace, with the source class
     * and method joined by a dot.
     */
    @Override public void entering(String srcClass, String srcMeth) { logger.trace("ENTRY {}.{}", srcClass, srcMeth); }
    @Override public void entering(String srcClass, String srcMeth, Object param) { logger.trace("ENTRY {}.{} {}", srcClass, srcMeth, param); }
    @Override public void entering(String srcClass, String srcMeth, Object[] params) { logger.trace("ENTRY {}.{} {}", srcClass, srcMeth, params); }
    @Override public void exiting(String srcClass, String srcMeth) { logger.trace("RETURN {}.{}", srcClass, srcMeth); }
    @Override public void exiting(String srcClass, String srcMeth, Object result) { logger.trace("RETURN {}.{} {}", srcClass, srcMeth, result); }
    /**
     * Builds the text by concatenation because the throwable takes slf4j's last-argument slot; the
     * exception and its stack trace go to trace.
     */
    @Override public void throwing(String srcClass, String srcMeth, Throwable t) { logger.trace("THROW " + srcClass + "." + srcMeth, t); }
    /**
     * These named-level shortcuts use the same bands as toLevel: config and fine log at debug,
     * finer and finest at trace.
     */
    @Override public void severe(String msg) { logger.error(msg); }
    @Override public void warning(String msg) { logger.warn(msg); }
    @Override public void info(String msg) { logger.info(msg); }
    @Override public void config(String msg) { logger.debug(msg); }
    @Override public void fine(String msg) { logger.debug(msg); }
    @Override public void finer(String msg) { logger.trace(msg); }
    @Override public void finest(String msg) { logger.trace(msg); }
    /**
     * OFF is never loggable. Other levels ask logback whether the mapped level is enabled, so
     * isLoggable(FINE) is true only when the logger accepts DEBUG.
     */
    @Override public boolean isLoggable(MLevel l) { return l != MLevel.OFF && logger.isEnabledFor(toLevel(l)); }
    @Override public ResourceBundle getResourceBundle() { return null; }
    @Override public String getResourceBundleName() { return null; }
    @Override public void setFilter(Object filter) { }
    @Override public Object getFilter() { return null; }
    /**
     * Sets the level on the shared logback logger through the same mapping; setLevel(WARNING), for
     * example, makes it WARN for everything logging through that logger.
     */
    @Override public void setLevel(MLevel l) { logger.setLevel(toLevel(l)); }
    @Override public MLevel getLevel() { return null; }
    @Override public void addHandler(Object handler) { }
    @Override public void removeHandler(Object handler) { }
    /**
     * Returns an empty array rather than null, since no handlers are kept; addHandler and
     * removeHandler do nothing.
     */
    @Override public Object[] getHandlers() { return new Object[0]; }
    /**
     * Maps parent handlers onto logback additivity: false stops events from also reaching the
     * appenders of ancestor loggers.
     */
    @Override public void setUseParentHandlers(boolean use) { logger.setAdditive(use); }
    @Override public boolean getUseParentHandlers() { return logger.isAdditive(); }
}
