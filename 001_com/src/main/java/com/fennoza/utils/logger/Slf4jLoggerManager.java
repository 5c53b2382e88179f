/*
 * Builds and runs a fixed set of named logback loggers (SYSTEM, ERROR, DEBUG, HTTP, ACCESS, AUDIT,
 * METRICS) on a caller-supplied LoggerContext, wiring them to asynchronous file, console and
 * syslog appenders chosen by Configuration properties. initialise creates the single instance: the
 * constructor reads rotation, audit-rotation and syslog settings, doInit builds the appenders,
 * attaches them to the loggers and sets levels, and the instance is then registered so that
 * shutdown stops the context. Static getters hand out the loggers and fall back to the ROOT logger
 * before initialise has run. Static setters compare a new config with the current one, persist it
 * to Configuration, and then swap rolling policies through RollingPolicyUpdateListener objects or
 * rebuild the syslog appenders while running.
 */
package com.fennoza.utils.logger;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.net.SyslogAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicyBase;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import com.fennoza.utils.logger.model.beans.LogRotationConfig;
import com.fennoza.utils.logger.model.beans.SyslogConfig;
import com.fennoza.utils.shutdown.ShutdownListener;
import com.fennoza.utils.shutdown.ShutdownThread;
import com.swrve.ratelimitedlogger.RateLimitedLog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Also a ShutdownListener, so that shutdown stops the whole logging context and with it every
 * appender created here.
 */
public class Slf4jLoggerManager implements ShutdownListener {

    /**
     * The one live instance, set only by initialise; every static getter and setter reads it, and
     * most of them assume it is already set.
     */
    private static Slf4jLoggerManager s_instance;

    /* The pattern string used for system log files and the console: date/time, log level and message */
    private static final String SYSTEM_LOG_PATTERN = "%d{yyyy/MM/dd - HH:mm:ss (Z)} - %-5level - %msg%n";
    /* Message-only pattern used for the HTTP log file */
    private static final String HTTP_LOG_PATTERN = "%msg%n";
    /**
     * Access, audit and metrics records are written as the bare message, one per line, with no
     * timestamp or level added.
     */
    private static final String ACCESS_LOG_PATTERN = "%msg%n";
    private static final String AUDIT_LOG_PATTERN = "%msg%n";
    private static final String METRICS_LOG_PATTERN = "%msg%n";
    /**
     * Appended to a base file name to form archive names: %d rolls daily and %i numbers the
     * size-based splits within one day, which SizeAndTimeBasedFNATP needs in the pattern.
     */
    private static final String FILE_NAME_PATTERN = "-%d{yyyy-MM-dd}.%i.log";
    private static final String AUDIT_FILE_NAME_PATTERN = "-%d{yyyy-MM-dd}.%i.log";
    /**
     * Logger names looked up in the context; asking the context for the same name returns the same
     * logger, so other code asking for "SYSTEM" and the like shares these loggers.
     */
    private static final String s_system_logger_name = "SYSTEM";
    private static final String s_error_logger_name = "ERROR";
    private static final String s_debug_logger_name = "DEBUG";
    private static final String s_http_logger_name = "HTTP";
    private static final String s_access_logger_name = "ACCESS";
    private static final String s_audit_logger_name = "AUDIT";
    private static final String s_metrics_logger_name = "METRICS";

    /**
     * Wraps m_system_logger and is what getSystemLogger hands out, so callers of that getter are
     * throttled while the underlying logger is not.
     */
    private RateLimitedLog m_system_logger_rate_limited;

    /**
     * Each logger is fetched once in its configure method and later used for attaching appenders
     * and setting levels.
     */
    private Logger m_system_logger;
    private Logger m_error_logger;
    private Logger m_debug_logger;
    private Logger m_http_logger;
    private Logger m_access_logger;
    private Logger m_audit_logger;
    private Logger m_metrics_logger;
    /**
     * Built once in doInit; the debug and error loggers each get their own console appender
     * instead of this one.
     */
    private Appender<ILoggingEvent> consoleAppender;
    private Appender<ILoggingEvent> systemAppender;
    private Appender<ILoggingEvent> httpAppender;
    private Appender<ILoggingEvent> accessAppender;
    private Appender<ILoggingEvent> auditAppender;
    private Appender<ILoggingEvent> metricsAppender;
    /**
     * Syslog appenders stay null while syslog is disabled; attachSyslogAppenders and
     * configureSyslog rely on null meaning that there is nothing to attach or detach.
     */
    private Appender<ILoggingEvent> systemSyslogAppender;
    private Appender<ILoggingEvent> httpSyslogAppender;
    private Appender<ILoggingEvent> auditSyslogAppender;
    private Appender<ILoggingEvent> metricsSyslogAppender;
    private LoggerContext m_context;

    /**
     * rotationConfig drives the system, http, access and metrics files; auditLogRotationConfig
     * drives only the audit file.
     */
    private LogRotationConfig rotationConfig;
    private LogRotationConfig auditLogRotationConfig;
    private SyslogConfig syslogConfig;
    /**
     * Keyed by log file name, such as "app.system"; one listener per rolling appender, used to
     * install a fresh rolling policy when rotation settings change.
     */
    private Map<String, RollingPolicyUpdateListener> rollingPolicyUpdateListeners;
    private Map<String, RollingPolicyUpdateListener> auditLogUpdateListeners;

    /**
     * Configuration.initProps runs first because all three make methods read properties from it.
     */
    private Slf4jLoggerManager() {
        Configuration.initProps();
        rollingPolicyUpdateListeners = new HashMap<>();
        auditLogUpdateListeners = new HashMap<>();
        rotationConfig = makeLogRotationConfig();
        auditLogRotationConfig = makeAuditLogRotationConfig();
        syslogConfig = makeSyslogConfig();
    }

    /**
     * Initialises the log manager using the supplied context
     *
     * @param context the logback context to use
     */
    public static void initialise(LoggerContext context) {
        // The constructor reads the settings and doInit needs them to build appenders, so these
        // two steps must run in this order.
        s_instance = new Slf4jLoggerManager();
        s_instance.doInit(context);
        // Registering after doInit means proccessShutdown can always find m_context set.
        ShutdownThread.getShutdownThread().add(s_instance);
    }

    /**
     * The order matters: appenders must exist before the configure methods attach them, and the
     * loggers must exist before syslog appenders are attached to them or levels are set.
     */
    private void doInit(LoggerContext context) {
        // remember our context
        m_context = context;
        // build appenders
        makeFileAppenders();    // Create the various file appenders
        // Leaves the syslog fields null when syslog is off; attachSyslogAppenders below skips
        // those.
        makeSyslogAppenders();    // Create the various syslog appenders
        // The audit file has no enable property and uses the audit rotation settings, so it is
        // built here and not in makeFileAppenders.
        auditAppender = newAuditAppender(newPatternLayout(AUDIT_LOG_PATTERN), getFileName() + ".audit");
        // Built after the file appenders and before configureSystemLogging, which attaches this
        // field to the system logger.
        consoleAppender = asyncConsoleAppender();
        // configure each logging facility
        configureSystemLogging();
        configureErrorLogging();
        configureDebugLogging();
        configureHTTPLogging();
        configureAccessLogging();
        configureAuditLogging();
        configureMetricsLogging();
        // now attach any enabled syslog appenders
        attachSyslogAppenders();
        // set log levels
        resetLogLevel();

        // Print the logback status output to stderr at startup.
        StatusPrinter.setPrintStream(System.err);
        // Prints the context's status messages, such as errors from appenders that failed to
        // start, so a wrong path or pattern shows up at startup.
        StatusPrinter.print(m_context);
    }

    /**
     * Each file is named from the configured base name plus a suffix; a disabled file, or one
     * whose enable property is anything but "true", gets a NOP appender.
     */
    private void makeFileAppenders() {
        systemAppender = newFileAppender(newPatternLayout(SYSTEM_LOG_PATTERN),
            getFileName() + ".system", "system_file_enable");
        httpAppender = newFileAppender(newPatternLayout(HTTP_LOG_PATTERN),
            getFileName() + ".http", "http_file_enable");
        accessAppender = newFileAppender(newPatternLayout(ACCESS_LOG_PATTERN),
            getFileName() + ".access", "access_file_enable");
        metricsAppender = newFileAppender(newPatternLayout(METRICS_LOG_PATTERN),
            getFileName() + ".metrics", "metrics_file_enable");
    }

    /**
     * Reads the current syslogConfig field, so configureSyslog must store the new config before
     * calling this.
     */
    private void makeSyslogAppenders() {
        if (syslogConfig.isSyslogEnabled()) {
            String host = syslogConfig.getHost();
            int port = syslogConfig.getPort();
            // Each log type goes to its own facility: LOCAL0 system, LOCAL1 http, LOCAL2 audit,
            // LOCAL3 metrics; access logging never goes to syslog.
            systemSyslogAppender = newSyslogAppender(host, port, "LOCAL0");
            httpSyslogAppender = newSyslogAppender(host, port, "LOCAL1");
            auditSyslogAppender = newSyslogAppender(host, port, "LOCAL2");
            // Metrics go to syslog only when both syslog and metrics syslog are enabled.
            if (syslogConfig.isMetricsEnabled()) {
                metricsSyslogAppender = newSyslogAppender(host, port, "LOCAL3");
            }
        }
    }

    /**
     * Returns the current audit log rotation settings.
     *
     * @return Current {@link LogRotationConfig}
     */
    public static LogRotationConfig getAuditLogRotationConfig() {
        // Requires initialise to have run; the returned object is the same one held here.
        return s_instance.auditLogRotationConfig;
    }

    /**
     * Sets the audit log rotation configuration.
     *
     * @param config the {@link LogRotationConfig} to new use settings from
     */
    public static void setAuditLogRotationConfig(LogRotationConfig config) {
        if (s_instance != null) {
            // An equal config does nothing: no persist and no policy swap.
            if (!config.equals(s_instance.auditLogRotationConfig)) {
                // Persists before applying; a failed persist only logs a warning, and the new
                // settings still take effect for the running process.
                writeLocalAuditLogConfig(config);
                s_instance.configureAuditLog(config);
            }
        }
    }

    /**
     * Returns the current log rotation settings.
     *
     * @return Current {@link LogRotationConfig}
     */
    public static LogRotationConfig getLogRotationConfig() {
        // Requires initialise to have run.
        return s_instance.rotationConfig;
    }

    /**
     * Returns the current syslog settings.
     *
     * @return Current {@link SyslogConfig}
     */
    public static SyslogConfig getSyslogConfig() {
        return s_instance.syslogConfig;
    }

    /**
     * Sets the log rotation configuration.
     *
     * @param config the {@link LogRotationConfig} to new use settings from
     */
    public static void setLogRotationConfig(LogRotationConfig config) {
        // Without an instance the call is silently ignored.
        if (s_instance != null) {
            if (!config.equals(s_instance.rotationConfig)) {
                writeLocalRotationConfig(config);
                s_instance.configureRotation(config);
            }
        }
    }

    /**
     * Sets the log syslog configuration.
     *
     * @param config the {@link SyslogConfig} to use settings from
     */
    public static void setSyslogConfig(SyslogConfig config) {
        if (s_instance != null) {
            if (!config.equals(s_instance.syslogConfig)) {
                // Warns only when the enabled flag flips, for example from false to true logs
                // "Enabling syslog"; changing only the host or port logs nothing.
                if (s_instance.syslogConfig.isSyslogEnabled() != config.isSyslogEnabled()) {
                    getSystemLogger()
                        .warn(String.format("%s syslog", (config.isSyslogEnabled()) ? "Enabling" : "Disabling"));
                }
                // The warning above goes out before the reconfigure, so it reaches the old syslog
                // target, if any.
                writeLocalSyslogConfig(config);
                s_instance.configureSyslog(config);
            }
        }
    }

    /**
     * Stores the config so getLogRotationConfig reports it, then gives every registered rolling
     * appender a new policy built from it.
     */
    public void configureRotation(LogRotationConfig config) {
        rotationConfig = config;
        rollingPolicyUpdateListeners.forEach((fileName, listener) -> {
            // A new policy per listener, since each started policy is bound to one parent
            // appender. If the roller is disabled this is null and the listener leaves the current
            // policy in place.
            RollingPolicyBase rollingPolicy = getRollingPolicy(config);
            listener.accept(rollingPolicy, fileName);
        });
    }

    public void configureSyslog(SyslogConfig config) {
        // Must be stored before makeSyslogAppenders, which reads this field.
        syslogConfig = config;
        // Detach any existing syslog appenders
        if (systemSyslogAppender != null) {
            m_system_logger.detachAppender(systemSyslogAppender);
            systemSyslogAppender.stop();
            systemSyslogAppender = null;
        }
        if (httpSyslogAppender != null) {
            m_http_logger.detachAppender(httpSyslogAppender);
            httpSyslogAppender.stop();
            httpSyslogAppender = null;
        }
        if (auditSyslogAppender != null) {
            m_audit_logger.detachAppender(auditSyslogAppender);
            auditSyslogAppender.stop();
            auditSyslogAppender = null;
        }
        if (metricsSyslogAppender != null) {
            m_metrics_logger.detachAppender(metricsSyslogAppender);
            metricsSyslogAppender.stop();
            metricsSyslogAppender = null;
        }
        // New ones only if enabled
        makeSyslogAppenders();
        // Rebuilds from the new config: with syslog disabled every syslog field stays null and
        // nothing is attached.
        attachSyslogAppenders();
    }

    /**
     * Same flow as configureRotation, but only for the audit file's listener.
     */
    public void configureAuditLog(LogRotationConfig config) {
        auditLogRotationConfig = config;
        auditLogUpdateListeners.forEach((fileName, listener) -> {
            RollingPolicyBase rollingPolicy = getRollingPolicy(config);
            listener.accept(rollingPolicy, fileName);
        });
    }

    /**
     * Reads the roller settings from the config file.
     *
     * @return {@link LogRotationConfig} with the parsed values
     */
    private static LogRotationConfig makeLogRotationConfig() {
        // Fields start at whatever LogRotationConfig defaults to, and each property below is
        // parsed in its own try so one bad value leaves the others intact.
        LogRotationConfig config = new LogRotationConfig();

        try {
            // Boolean.parseBoolean never throws: a missing or unrecognised value gives false
            // rather than keeping the default.
            config.setRollerEnabled(Boolean.parseBoolean(Configuration.getProperty("roller_enable")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            // Integer.parseInt throws on a missing or non-numeric value, for example "ten", and
            // the catch keeps the default.
            config.setMaxHistory(Integer.parseInt(Configuration.getProperty("max_history")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            config.setCleanFileOnStart(Boolean.parseBoolean(Configuration.getProperty("clean_file_on_start")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            config.setMaxFileSize(Integer.parseInt(Configuration.getProperty("max_file_size")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        return config;
    }

    private static SyslogConfig makeSyslogConfig() {
        SyslogConfig config = new SyslogConfig();

        try {
            // As above, a missing syslog_enabled property sets false rather than keeping the
            // default.
            config.setSyslogEnabled(Boolean.parseBoolean(Configuration.getProperty("syslog_enabled")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            config.setMetricsEnabled(Boolean.parseBoolean(Configuration.getProperty("metrics_sl_enabled")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            // Passes the raw property through; no validation of the host happens here.
            config.setHost(Configuration.getProperty("syslog_host"));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            // A missing or non-numeric port keeps the SyslogConfig default.
            config.setPort(Integer.parseInt(Configuration.getProperty("syslog_port")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        return config;
    }

    private static LogRotationConfig makeAuditLogRotationConfig() {
        LogRotationConfig config = new LogRotationConfig();

        try {
            // Audit settings use their own property names, so the audit file can rotate
            // differently from the other files.
            config.setRollerEnabled(Boolean.parseBoolean(Configuration.getProperty("audit_rolling_enable")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            config.setMaxHistory(Integer.parseInt(Configuration.getProperty("audit_max_history")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            config.setCleanFileOnStart(Boolean.parseBoolean(Configuration.getProperty("audit_clean_file_on_start")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        try {
            config.setMaxFileSize(Integer.parseInt(Configuration.getProperty("audit_max_file_size")));
        } catch (Exception e) {
            // do nothing - default stands
        }

        return config;
    }

    /**
     * Writes the roller settings to local config file.
     *
     * @param config the {@link LogRotationConfig} whose values to write
     */
    private static void writeLocalRotationConfig(LogRotationConfig config) {
        try {
            // Properties are set first and saved together by one persist call; IOException from
            // that call only triggers the warning below.
            Configuration.setProperty("roller_enable", Boolean.toString(config.getRollerEnabled()));
            Configuration.setProperty("max_history", Integer.toString(config.getMaxHistory()));
            Configuration.setProperty("max_file_size", Integer.toString(config.getMaxFileSize()));
            Configuration.setProperty("clean_file_on_start", Boolean.toString(config.isCleanFileOnStart()));
            // Written values use the same keys and formats that makeLogRotationConfig parses, so
            // they are read back the same way at the next start.
            Configuration.persist();
        } catch (IOException e) {
            // Not really much we can do beyond warning
            getSystemLogger()
                .warn("Failed to persist new log rotation settings to disk. Old settings will be in force on next boot until the database comes up.");
        }
    }

    private static void writeLocalSyslogConfig(SyslogConfig config) {
        try {
            Configuration.setProperty("syslog_enabled", Boolean.toString(config.isSyslogEnabled()));
            Configuration.setProperty("syslog_host", config.getHost());
            Configuration.setProperty("syslog_port", Integer.toString(config.getPort()));
            // Only the three syslog properties set above are written before saving.
            Configuration.persist();
        } catch (IOException e) {
            // Not really much we can do beyond warning
            getSystemLogger()
                .warn("Failed to persist new syslog config to disk. Old config will be in force on next boot until the database comes up.");
        }
    }

    private static void writeLocalAuditLogConfig(LogRotationConfig config) {
        try {
            Configuration.setProperty("audit_rolling_enable", Boolean.toString(config.getRollerEnabled()));
            Configuration.setProperty("audit_max_history", Integer.toString(config.getMaxHistory()));
            Configuration.setProperty("audit_max_file_size", Integer.toString(config.getMaxFileSize()));
            Configuration.setProperty("audit_clean_file_on_start", Boolean.toString(config.isCleanFileOnStart()));
            // Mirrors writeLocalRotationConfig using the audit_ property names read by
            // makeAuditLogRotationConfig.
            Configuration.persist();
        } catch (IOException e) {
            // Not really much we can do beyond warning
            getSystemLogger()
                .warn("Failed to persist new audit log settings to disk. Old settings will be in force on next boot until the database comes up.");
        }
    }

    /**
     * Returns the asynchronous system log file appender in service.
     *
     * @return system log file appender object
     */
    public static Appender<ILoggingEvent> getSystemAppender() {
        // Returns the async wrapper from newFileAppender, or the NOP appender if the system file
        // is disabled.
        return s_instance.systemAppender;
    }

    /**
     * Returns the asynchronous console appender in service.
     *
     * @return console appender object
     */
    public static Appender<ILoggingEvent> getConsoleAppender() {
        // May be a NOP appender when console_enable is set to something other than "true".
        return s_instance.consoleAppender;
    }

    /**
     * Returns the active logging context.
     *
     * @return the context to which this logging subsystem is bound
     */
    public static LoggerContext getContext() {
        return s_instance.m_context;
    }

    private void configureSystemLogging() {
        // A logger is placed on the console appender first and then on the system file appender,
        // so system messages go to both.
        m_system_logger = m_context.getLogger(s_system_logger_name);

        // create rate limited logger
        m_system_logger_rate_limited = RateLimitedLog.withRateLimit(m_system_logger)
            .maxRate(10).every(Duration.ofSeconds(1)).build();

        m_system_logger.addAppender(consoleAppender);
        m_system_logger.addAppender(systemAppender);
    }

    /**
     * Must run after the configure methods, since it uses the logger fields they set.
     */
    private void attachSyslogAppenders() {
        // Syslog appenders will be null if disabled
        if (systemSyslogAppender != null) {
            m_system_logger.addAppender(systemSyslogAppender);
        }
        if (httpSyslogAppender != null) {
            m_http_logger.addAppender(httpSyslogAppender);
        }
        if (auditSyslogAppender != null) {
            m_audit_logger.addAppender(auditSyslogAppender);
        }
        if (metricsSyslogAppender != null) {
            m_metrics_logger.addAppender(metricsSyslogAppender);
        }
    }

    private void configureDebugLogging() {
        m_debug_logger = m_context.getLogger(s_debug_logger_name);
        // A separate console appender with its own ClassFilter, built from the same properties as
        // the shared one.
        m_debug_logger.addAppender(asyncConsoleAppender());
    }

    private void configureErrorLogging() {
        m_error_logger = m_context.getLogger(s_error_logger_name);
        // The error logger writes only to the console; it has no file appender.
        m_error_logger.addAppender(asyncConsoleAppender());
    }

    private void configureHTTPLogging() {
        m_http_logger = m_context.getLogger(s_http_logger_name);
        // HTTP records carry only the message; rotation follows rotationConfig.
        m_http_logger.addAppender(httpAppender);
    }

    private void configureAccessLogging() {
        m_access_logger = m_context.getLogger(s_access_logger_name);
        m_access_logger.addAppender(accessAppender);
    }

    private void configureAuditLogging() {
        m_audit_logger = m_context.getLogger(s_audit_logger_name);
        m_audit_logger.addAppender(auditAppender);
        // audit logging is always enabled at INFO
        m_audit_logger.setLevel(Level.INFO);
    }

    private void configureMetricsLogging() {
        m_metrics_logger = m_context.getLogger(s_metrics_logger_name);
        m_metrics_logger.addAppender(metricsAppender);
    }

    // Helper Methods

    private PatternLayoutEncoder newPatternLayout(String pattern) {
        // The encoder must be started here, before any appender that uses it starts.
        PatternLayoutEncoder layout = new PatternLayoutEncoder();
        layout.setContext(m_context);
        layout.setPattern(pattern);
        layout.start();
        return layout;
    }

    /**
     * Creates an asynchronous file appender, or a NOP appender if the file is disabled in the config file.
     */
    private Appender<ILoggingEvent> newFileAppender(Encoder pattern, String filename, String file_enabled_property) {
        // NOP appender if file not enabled
        if (!checkFileEnabled(file_enabled_property)) {
            // A started NOP appender accepts events and drops them, so loggers need no null checks
            // for disabled files.
            return createNOPAppender();
        }
        // Built with rotationConfig, which the constructor set before doInit runs.
        Appender<ILoggingEvent> fileAppender = createFileAppender(pattern, filename, rotationConfig);
        // We always use async file appenders
        AsyncAppender asyncAppender = new AsyncAppender() {
            // By default AsyncAppender drops TRACE, DEBUG and INFO events when its queue is nearly
            // full; returning false keeps every event, so a full queue blocks the logging thread
            // instead.
            @Override
            protected boolean isDiscardable(ILoggingEvent event) {
                return false; // none are discardable
            }
        };
        asyncAppender.setContext(m_context);
        asyncAppender.setName("async-file-appender");
        asyncAppender.addAppender(fileAppender);
        // Caller data is captured when the event is queued, so the caller's class is still known
        // on the writing thread.
        asyncAppender.setIncludeCallerData(true);
        asyncAppender.start();
        return asyncAppender;
    }

    private Appender<ILoggingEvent> newSyslogAppender(String host, int port, String facility) {
        SyslogAppender appender = new SyslogAppender();
        // Each syslog message is the logger name followed by the message, for example "HTTP GET
        // /status".
        appender.setSuffixPattern("%logger %msg");
        appender.setName("syslog-appender");
        appender.setContext(m_context);
        // Exceptions attached to events are sent to syslog as well.
        appender.setThrowableExcluded(false);
        // The facility string must be a name logback knows, such as "LOCAL0"; the values passed
        // from makeSyslogAppenders are all of that form.
        appender.setFacility(facility);
        appender.setSyslogHost(host);
        appender.setPort(port);
        appender.start();
        return appender;
    }

    /**
     * Creates an appender with the applicable rotation policies
     *
     * @param pattern the pattern to use
     * @param filename the name of the file to write to
     * @param logRotationConfig object containing the rotation settings to be used
     * @return newly configured appender
     */
    private Appender<ILoggingEvent> createFileAppender(Encoder pattern, String filename,
        LogRotationConfig logRotationConfig) {
        // Null means rotation is disabled, which selects a plain non-rolling file.
        RollingPolicyBase rollingPolicy = getRollingPolicy(logRotationConfig);
        FileAppender<ILoggingEvent> fileAppender;
        if (rollingPolicy == null) {
            // Appenders built here never get a listener, so a later rotation change does not reach
            // them until the next start.
            fileAppender = new NonLockingFileAppender<>();
        } else {
            fileAppender = new NonLockingRollingFileAppender<>();
            // The listener attaches the policy, and RollingFileAppender will not start without
            // one, so accept must run before fileAppender.start below.
            RollingPolicyUpdateListener rollingPolicyUpdateListener = new RollingPolicyUpdateListener(
                (RollingFileAppender<ILoggingEvent>)fileAppender, getCompressionType(), FILE_NAME_PATTERN);
            rollingPolicyUpdateListener.accept(rollingPolicy, filename);
            // Registered under the bare file name, which configureRotation passes back into accept
            // to rebuild the archive pattern.
            rollingPolicyUpdateListeners.put(filename, rollingPolicyUpdateListener);
        }
        fileAppender.setEncoder(pattern);
        fileAppender.setAppend(true);
        fileAppender.setContext(m_context);
        fileAppender.setName("file-appender");
        // buildLogDir returns the configured directory as is, for example "/var/log/app" plus "/"
        // plus "app.system".
        fileAppender.setFile(buildLogDir() + File.separator + filename);
        fileAppender.start();
        return fileAppender;
    }

    private Appender<ILoggingEvent> newAuditAppender(Encoder pattern, String filename) {
        // Always wrapped like the other files, with the same no-discard rule, but there is no
        // enable check for the audit file.
        Appender<ILoggingEvent> fileAppender = createAuditAppender(pattern, filename, auditLogRotationConfig);

        AsyncAppender asyncAppender = new AsyncAppender() {
            @Override
            protected boolean isDiscardable(ILoggingEvent event) {
                return false; // none are discardable
            }
        };
        asyncAppender.setContext(m_context);
        asyncAppender.setName("async-file-appender");
        asyncAppender.addAppender(fileAppender);
        asyncAppender.setIncludeCallerData(true);
        asyncAppender.start();
        return asyncAppender;
    }

    private Appender<ILoggingEvent> createAuditAppender(Encoder pattern, String filename,
        LogRotationConfig logRotationConfig) {
        RollingPolicyBase rollingPolicy = getRollingPolicy(logRotationConfig);
        // Always rolling, so the audit file keeps one appender type whatever its starting rotation
        // setting.
        NonLockingRollingFileAppender<ILoggingEvent> fileAppender = new NonLockingRollingFileAppender<>();

        fileAppender.setEncoder(pattern);
        fileAppender.setAppend(true);
        fileAppender.setContext(m_context);
        fileAppender.setName("audit-appender");
        fileAppender.setFile(buildLogDir() + File.separator + filename);
        // The audit appender is always a rolling appender and always registers its listener,
        // whatever the initial rotation setting. With rotation off it starts on a policy that
        // never rolls, so it can start, and a later setting can still turn rotation on.
        if (rollingPolicy == null) {
            NonRollingPolicy<ILoggingEvent> nonRollingPolicy = new NonRollingPolicy<>();
            nonRollingPolicy.setContext(m_context);
            nonRollingPolicy.setParent(fileAppender);
            nonRollingPolicy.start();
            fileAppender.setRollingPolicy(nonRollingPolicy);
        }
        RollingPolicyUpdateListener auditLogUpdateListener = new RollingPolicyUpdateListener(fileAppender,
            getAuditCompressionType(), AUDIT_FILE_NAME_PATTERN);
        // With rotation off, rollingPolicy is null and accept returns at once, leaving the
        // non-rolling policy set above.
        auditLogUpdateListener.accept(rollingPolicy, filename);
        auditLogUpdateListeners.put(filename, auditLogUpdateListener);

        // Started last, after a rolling policy of one kind or the other has been attached.
        fileAppender.start();
        return fileAppender;
    }

    private static RollingPolicyBase getRollingPolicy(LogRotationConfig logRotationConfig) {
        TimeBasedRollingPolicy policy;
        // Returns an unstarted policy with no context or file pattern;
        // RollingPolicyUpdateListener.accept supplies both and starts it.
        if (logRotationConfig.getRollerEnabled()) {
            SizeAndTimeBasedFNATP<ILoggingEvent> triggeringPolicy = new SizeAndTimeBasedFNATP<>();
            policy = new TimeBasedRollingPolicy<>();
            policy.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);
            // When true, archives older than maxHistory are removed when the policy starts.
            policy.setCleanHistoryOnStart(logRotationConfig.isCleanFileOnStart());
            policy.setMaxHistory(logRotationConfig.getMaxHistory());
            policy.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);
            triggeringPolicy.setTimeBasedRollingPolicy(policy);
            // Read as bytes: a setting of 10485760 splits the file at 10 MB, and the next piece of
            // the same day gets the next %i index.
            triggeringPolicy.setMaxFileSize(new FileSize(logRotationConfig.getMaxFileSize()));
        } else {
            // Callers read null as rotation disabled.
            policy = null;
        }
        return policy;
    }

    private Appender<ILoggingEvent> createNOPAppender() {
        NOPAppender<ILoggingEvent> nopFileAppender = new NOPAppender<>();
        nopFileAppender.setContext(m_context);
        nopFileAppender.start();
        return nopFileAppender;
    }

    protected static String buildLogDir() {
        // The getDirectory might include a file name, we 'cut' it if so...
        String logsDirectory = getDirectory();
        // A forward slash wins; a backslash is used only when there is none, so "C:\logs\app" cuts
        // at the last backslash.
        int cut_point = logsDirectory.lastIndexOf('/');
        if (cut_point == -1) {
            cut_point = logsDirectory.lastIndexOf('\\');
        }
        // Creates only the part before the last separator: "/var/log/app" makes "/var/log", and a
        // value with no separator is created as is.
        File directory = new File(cut_point == -1 ? logsDirectory : logsDirectory.substring(0, cut_point));
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Callers append a separator and a file name to this uncut value.
        return logsDirectory; // the uncut value is returned
    }

    protected static String getDirectory() {
        return Configuration.getProperty("directory");
    }

    /**
     * Returns the configured log file name, stripping and persisting away any '.system' suffix.
     */
    protected static String getFileName() {
        // Runs before the loggers exist, hence the printStackTrace below on a failed persist.
        String filename = Configuration.getProperty("file_name");
        if (filename.endsWith(".system")) {
            // ".system" is 7 characters, so "app.system" becomes "app"; the stripped name is saved
            // so the next start reads "app" directly and files are not named "app.system.system".
            filename = filename.substring(0, filename.length() - 7);
            Configuration.setProperty("file_name", filename);
            try {
                Configuration.persist();
            } catch (IOException e) {
                // no logger is available yet at this point
                e.printStackTrace();
            }
        }
        return filename;
    }

    protected static String getCompressionType() {
        // May be null, in which case archives carry no compression extension.
        return Configuration.getProperty("compression_type");
    }

    protected static String getAuditCompressionType() {
        return Configuration.getProperty("audit_compression_type");
    }

    /**
     * Returns a handle to the system logger.
     *
     * @return the system logger to use for logging system messages
     */
    public static org.slf4j.Logger getSystemLogger() {
        // Before initialise, the ROOT logger from LoggerFactory stands in, so warnings from early
        // code still go somewhere.
        if (s_instance == null) {
            return LoggerFactory.getLogger("ROOT");
        }
        // always return the rate limited logger instead
        return s_instance.m_system_logger_rate_limited;
    }

    /**
     * Returns a handle to the error logger.
     *
     * @return the error logger to use for logging error messages
     */
    public static org.slf4j.Logger getErrorLogger() {
        if (s_instance == null) {
            return LoggerFactory.getLogger("ROOT");
        }
        // Unlike the system logger, the other getters return the underlying logback logger with no
        // rate limit.
        return s_instance.m_error_logger;
    }

    /**
     * Returns a handle to the debug logger.
     *
     * @return the debug logger to use for logging debug messages
     */
    public static org.slf4j.Logger getDebugLogger() {
        if (s_instance == null) {
            return LoggerFactory.getLogger("ROOT");
        }
        return s_instance.m_debug_logger;
    }

    /**
     * Returns a handle to the http logger.
     *
     * @return the http logger to use for logging http messages
     */
    public static org.slf4j.Logger getHTTPLogger() {
        if (s_instance == null) {
            return LoggerFactory.getLogger("ROOT");
        }
        return s_instance.m_http_logger;
    }

    /**
     * Returns a handle to the access logger.
     *
     * @return the access logger to use for logging access messages
     */
    public static org.slf4j.Logger getAccessLogger() {
        if (s_instance == null) {
            return LoggerFactory.getLogger("ROOT");
        }
        return s_instance.m_access_logger;
    }

    /**
     * Returns a handle to the metrics logger.
     *
     * @return the metrics logger to use for logging metrics messages
     */
    public static org.slf4j.Logger getMetricsLogger() {
        if (s_instance == null) {
            return LoggerFactory.getLogger("ROOT");
        }
        return s_instance.m_metrics_logger;
    }


    /**
     * Returns a handle to the audit logger.
     *
     * @return the audit logger to use for logging audit messages
     */
    public static org.slf4j.Logger getAuditLogger() {
        if (s_instance == null) {
            return LoggerFactory.getLogger("ROOT");
        }
        return s_instance.m_audit_logger;
    }


    private boolean checkConsoleEnabled() {
        String enabled_str = Configuration.getProperty("console_enable");
        // A missing property counts as enabled; any value other than "true", ignoring case,
        // disables the console.
        return ((enabled_str == null) || enabled_str.equalsIgnoreCase("true"));
    }

    private boolean checkFileEnabled(final String property) {
        String enabled_str = Configuration.getProperty(property);
        // Same rule per file: absent or "TRUE" enables it, "no" or "1" disables it.
        return ((enabled_str == null) || enabled_str.equalsIgnoreCase("true"));
    }

    private Appender<ILoggingEvent> asyncConsoleAppender() {
        if (!checkConsoleEnabled()) {
            // The debug, error and system loggers each call this, so disabling the console
            // silences all three on the console.
            NOPAppender<ILoggingEvent> nopConsoleAppender = new NOPAppender<>();
            nopConsoleAppender.setContext(m_context);
            nopConsoleAppender.start();
            return nopConsoleAppender;
        }

        String regexp = Configuration.getProperty("debug_classes");
        // One filter instance is shared by the console appender and its async wrapper.
        ClassFilter classFilter = new ClassFilter(regexp);
        classFilter.start();

        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setName("console-appender");
        consoleAppender.setContext(m_context);
        // Caller data is set by the async wrapper, which filters with the same ClassFilter before
        // queueing.
        consoleAppender.addFilter(classFilter);
        consoleAppender.setEncoder(newPatternLayout(SYSTEM_LOG_PATTERN));
        consoleAppender.start();
        AsyncAppender asyncAppender = new AsyncAppender() {
            @Override
            protected boolean isDiscardable(ILoggingEvent event) {
                return false; // none are discardable
            }
        };
        asyncAppender.setContext(m_context);
        asyncAppender.setName("async-console-appender");
        asyncAppender.addAppender(consoleAppender);
        asyncAppender.setIncludeCallerData(true);
        // Filtering on the wrapper drops unmatched events before they enter the queue.
        asyncAppender.addFilter(classFilter);
        asyncAppender.start();
        return asyncAppender;
    }

    private class ClassFilter extends AbstractMatcherFilter<ILoggingEvent> {

        /**
         * Null when debug_classes is empty, missing or not a valid regex, and then every event
         * gets NEUTRAL.
         */
        private Pattern pattern; // data members

        ClassFilter(String debugClassRegexp) { // constructor
            // An empty or missing value leaves pattern null, so no class filtering is applied.
            if (debugClassRegexp != null && !"".equals(debugClassRegexp)) {
                try {
                    pattern = Pattern.compile(debugClassRegexp);
                } catch (Exception e) {
                    System.err.println("Could not create a regular expression from config property: debug_classes, value was: " + debugClassRegexp);
                    e.printStackTrace();
                    pattern = null;
                }
            }
        }

        @Override
        public FilterReply decide(ILoggingEvent event) {
            if (pattern != null) {
                // The first stack element is the class that made the logging call.
                StackTraceElement[] callerData = event.getCallerData();
                if ((callerData != null) && (callerData.length > 0)) {
                    String callsite = callerData[0].getClassName();
                    // matches() requires the whole class name to match: "com\\.fennoza\\..*" accepts
                    // "com.fennoza.utils.logger.Slf4jLoggerManager", while "evs" alone accepts
                    // nothing.
                    if (pattern.matcher(callsite).matches()) {
                        return FilterReply.ACCEPT;
                    } else {
                        return FilterReply.DENY;
                    }
                }
            }

            // NEUTRAL lets the event pass on to any later filter and then to the appender.
            return FilterReply.NEUTRAL;
        }
    }

    @Override
    public void proccessShutdown() {
        // Stopping the context stops every appender attached to it, and the async appenders flush
        // their queues as they stop.
        m_context.stop();
    }

    private void resetLogLevel() {
        // Any value of this system property, even empty, turns off these six loggers.
        if (System.getProperty("com.fennoza.utils.DisableLogging") != null) {
            m_system_logger.setLevel(Level.OFF);
            m_http_logger.setLevel(Level.OFF);
            m_error_logger.setLevel(Level.OFF);
            m_debug_logger.setLevel(Level.OFF);
            m_access_logger.setLevel(Level.OFF);
            m_metrics_logger.setLevel(Level.OFF);
        } else {
            // Level.toLevel ignores case and returns the default for a missing or unknown name:
            // "debug" gives DEBUG, while a missing property gives OFF.
            m_system_logger.setLevel(Level.toLevel(Configuration.getProperty("system_log_level"), Level.OFF));
            m_http_logger.setLevel(Level.toLevel(Configuration.getProperty("http_log_level"), Level.OFF));
            m_error_logger.setLevel(Level.toLevel(Configuration.getProperty("error_log_level"), Level.OFF));
            m_debug_logger.setLevel(Level.toLevel(Configuration.getProperty("debug_log_level"), Level.OFF));
            m_access_logger.setLevel(Level.toLevel(Configuration.getProperty("access_log_level"), Level.OFF));
            m_metrics_logger.setLevel(Level.toLevel(Configuration.getProperty("metrics_log_level"), Level.OFF));
        }
    }

    public static Level getSystemLogLevel() {
        Level newLevel;
        // Worked out again from Configuration rather than read from the logger, so it reflects
        // what setSystemLogLevel has stored.
        if (System.getProperty("com.fennoza.utils.DisableLogging") == null) {
            newLevel = Level.toLevel(Configuration.getProperty("system_log_level"), Level.OFF);
        } else {
            newLevel = Level.OFF;
        }
        return newLevel;
    }

    public static void setSystemLogLevel(Level level) throws IOException {
        // Level.toString gives names like "DEBUG", which Level.toLevel in resetLogLevel and
        // getSystemLogLevel parses back.
        Configuration.setProperty("system_log_level", level.toString());
        Configuration.persist();
        // Reached only if persist succeeded; on IOException the running level is left unchanged.
        // Requires initialise to have run.
        s_instance.m_system_logger.setLevel(level);
    }

    /**
     * Holds one rolling appender plus its archive naming, and installs each new policy on that
     * appender; an inner class because it needs m_context.
     */
    public class RollingPolicyUpdateListener {

        private RollingFileAppender<ILoggingEvent> appender;
        private String compressionType;
        private String fileNamePatternSuffix;

        public RollingPolicyUpdateListener(RollingFileAppender<ILoggingEvent> appender, String compressionType,
            String fileNamePatternSuffix) {
            this.appender = appender;
            this.compressionType = compressionType;
            this.fileNamePatternSuffix = fileNamePatternSuffix;
        }

        public void accept(RollingPolicyBase rollingPolicy, String filename) {
            // Null means rotation is off; the appender keeps whatever policy it already has.
            if (rollingPolicy == null) {
                return;
            }
            rollingPolicy.setContext(m_context);
            // For dir "logs", file "app.system", the FILE_NAME_PATTERN suffix and compression
            // "gz", this becomes "logs/app.system-%d{yyyy-MM-dd}.%i.log.gz".
            String fileNamePattern = buildLogDir() + File.separator + filename + fileNamePatternSuffix;
            if (compressionType != null) {
                // Accepts both "gz" and ".gz"; logback chooses compression from the pattern's
                // ending, such as .gz or .zip.
                if (compressionType.startsWith(".")) {
                    fileNamePattern += compressionType;
                } else {
                    fileNamePattern += "." + compressionType;
                }
            }
            rollingPolicy.setFileNamePattern(fileNamePattern);
            // The parent must be set before start, since the policy reads the appender's settings
            // when it starts.
            rollingPolicy.setParent(appender);
            rollingPolicy.start();
            // Replaces the appender's policy reference with the newly started one.
            appender.setRollingPolicy(rollingPolicy);
        }

        public RollingFileAppender<ILoggingEvent> getAppender() {
            return appender;
        }
    }
}
