package com.fennoza.utils.logger;

import com.fennoza.utils.OSUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Primary configuration object that manages the loading, defaulting and persisting of the logger configuration
 * options.
 */
public class Configuration
{
    /** Default configuration file used for logging settings if {@link #CONFIG_FILE_PROPERTY} is not set. */
    private static final String DEFAULT_CONFIGURATION_FILE = "logging.ini";

    /** Property name for the system property value that can alter the default configuration file. */
    public static final String CONFIG_FILE_PROPERTY = "config_file";

    /**
     * Flag to determine if the log is allowed to "roll over." A value of true will allow the log to roll over when
     * it gets above a certain file size. A value of false means that the file will be infinitely long.
     */
    public static final String ROLLING_ENABLE = "roller_enable";
 
    /**
     * Flag to determine whether the class uses the console for logging. A value of true means that the appender which
     * writes to the console will be attached to the root and used. A value of false means that it will not be used.
     */
    public static final String CONSOLE_ENABLE = "console_enable";
  
    /**
     * The directory to which the log files will be written. Defaults to "/var/log", or "logs" on Windows.
     */
    public static final String DIRECTORY = "directory";
 
    /**
     * The base name which will be given to the log files. This property should not be the full file name.
     */
    public static final String FILE_NAME = "file_name";

    /**
     * Comma separated list of classes to check when outputting debug. If a calling class is included in this list
     * and the debug level is high enough, then the log entry appear.
     */
    public static final String DEBUG_CLASSES = "debug_classes";

    /** type of compression for log file rotation **/
    public static final String COMPRESSION_TYPE = "compression_type";

    /**
     * Determines the maximum size of a log file before the file rolls. The file size is measured in bytes.
     */
    public static final String MAX_FILE_SIZE = "max_file_size";

    /**
     * Determines whether or not to clean the log file when the server restarts.
     */
    public static final String CLEAN_FILE_ON_START = "clean_file_on_start";

    /**
     * Maximum of number of session logs to keep
     */
    public static final String MAX_HISTORY = "max_history";

    /**
     * The level which system.log will use for default messages.
     */
    public static final String SYSTEM_LOG_LEVEL = "system_log_level";
 
    /**
     * The level which error.log will use for default messages.
     */
    public static final String ERROR_LOG_LEVEL = "error_log_level";

    /**
     * The level which debug.log will use for default messages.
     */
    public static final String DEBUG_LOG_LEVEL = "debug_log_level";

    /**
     * The level which http.log will use for default messages.
     */
    public static final String HTTP_LOG_LEVEL = "http_log_level";

    /**
     * The level which access.log will use for default messages.
     */
    public static final String ACCESS_LOG_LEVEL = "access_log_level";
 
    /**
     * The level which metrics.log will use for default messages.
     */
    public static final String METRICS_LOG_LEVEL = "metrics_log_level";
 
    /**
     * True if the system category will send log messages to system.log.
     */
    public static final String SYSTEM_FILE_ENABLE = "system_file_enable";
 
    /**
     * True if the error category will send log messages to error.log.
     */
    public static final String ERROR_FILE_ENABLE = "error_file_enable";

    /**
     * True if the debug category will send log messages to debug.log.
     */
    public static final String DEBUG_FILE_ENABLE = "debug_file_enable";

    /**
     * True if the HTTP category will send log messages to http.log.
     */
    public static final String HTTP_FILE_ENABLE = "http_file_enable";

    /**
     * True if the metrics category will send log messages to metrics.log.
     */
    public static final String METRICS_FILE_ENABLE = "metrics_file_enable";

    /**
     * The frequency in seconds to log the metrics. The default value is 60 seconds.
     */
    public static final String METRICS_LOG_FREQ_SEC = "metrics_log_freq_sec";
 
    /**
     * True if the access category will send log messages to access.log.
     */
    public static final String ACCESS_FILE_ENABLE = "access_file_enable";

    /**
     * True once the system log level has been checked and moved off of info.
     */
    public static final String LOG_LEVEL_CHECKED = "log_level_checked";

    /**
     * True if syslog should capture the log events
     */
    public static final String SYSLOG_ENABLED = "syslog_enabled";

    /**
     * True to send metrics log events to syslog
     */
    public static final String METRICS_SL_ENABLED = "metrics_sl_enabled";

    /**
     * The name of the log facility to use for system.log
     */
    public static final String SYSTEM_LOG_SL_FACILITY = "system_log_sl_facility";

    /**
     * The name of the log facility to use for http.log.
     */
    public static final String HTTP_LOG_SL_FACILITY = "http_log_sl_facility";

    /**
     * The name of the log facility to use for audit.log
     */
    public static final String AUDIT_LOG_SL_FACILITY = "audit_log_sl_facility";

    /**
     * The name of the log facility to use for metrics.log
     */
    public static final String METRICS_LOG_SL_FACILITY = "metrics_log_sl_facility";

    /**
     * Network name or IP address of the system hosting syslog
     */
    public static final String SYSLOG_HOST = "syslog_host";

    /**
     * Port address that the syslog server is expecting log events on
     */
    public static final String SYSLOG_PORT = "syslog_port";

    /**
     * True if the audit category will roll over.
     */
    public static final String AUDIT_ROLLING_ENABLE = "audit_rolling_enable";

    /** Type of compression for audit log file rotation. **/
    public static final String AUDIT_COMPRESSION_TYPE = "audit_compression_type";

    /** Determines whether or not to clean the audit log file when the server restarts. */
    public static final String AUDIT_CLEAN_FILE_ON_START = "audit_clean_file_on_start";

    /** Maximum number of session logs to keep */
    public static final String AUDIT_MAX_HISTORY = "audit_max_history";

    /** Determines the maximum size of a log file before the file rolls. The file size is measured in bytes. */
    public static final String AUDIT_MAX_FILE_SIZE = "audit_max_file_size";

    /** How often in MS the cleanup of the audit log cache runs in order to log audit log entries. */
    public static final String AUDIT_CACHE_CLEANUP_TIMER_PERIOD = "audit_cache_cleanup_timer_period";

    /** Maximum number of cache entries that will be allowed for a specific {@link AuditLog.AuditLogType}. */
    public static final String AUDIT_CACHE_MAX_SIZE = "audit_cache_max_size";

    /**
     * How long in MS before an entry in {@link AuditLog}'s cache is no longer used and the entry is logged.  This is
     * a different time than {@link #AUDIT_MAX_WRITE_DELAY} because this attempts to log entries promptly after there
     * are no further repeats for the same type and metadata.  This attempts to keep repeat entries of the same event
     * in the same contiguous section of the log while minimizing log writes.
     */
    public static final String AUDIT_IDLE_TIME = "audit_idle_time";

    /**
     * How long in MS after the first repeated event an entry in {@link AuditLog}'s cache is held before the entry is
     * logged.  This is to prevent events that keep repeating back to back for a long time from keeping entries
     * forever.  See {@link #AUDIT_IDLE_TIME} for details.
     */
    public static final String AUDIT_MAX_WRITE_DELAY = "audit_max_write_delay";

    /**
     * The properties that can be set.  Other properties in the config file are kept when it is persisted, but are
     * otherwise ignored.
     */
    private static final Set<String> PROP_NAMES = new HashSet<String>();
    /**
     * Whitelist of accepted keys. setProperty drops any key not listed here, including keys read
     * from the file, and persist appends every listed key that is missing from the file.
     */
    static
    {
        PROP_NAMES.add(ROLLING_ENABLE);
        PROP_NAMES.add(CONSOLE_ENABLE);
        PROP_NAMES.add(DEBUG_CLASSES);
        PROP_NAMES.add(DIRECTORY);
        PROP_NAMES.add(FILE_NAME);
        PROP_NAMES.add(COMPRESSION_TYPE);
        PROP_NAMES.add(MAX_FILE_SIZE);
        PROP_NAMES.add(CLEAN_FILE_ON_START);
        PROP_NAMES.add(MAX_HISTORY);
        PROP_NAMES.add(SYSTEM_LOG_LEVEL);
        PROP_NAMES.add(ERROR_LOG_LEVEL);
        PROP_NAMES.add(DEBUG_LOG_LEVEL);
        PROP_NAMES.add(HTTP_LOG_LEVEL);
        PROP_NAMES.add(ACCESS_LOG_LEVEL);
        PROP_NAMES.add(METRICS_LOG_LEVEL);
        PROP_NAMES.add(SYSTEM_FILE_ENABLE);
        PROP_NAMES.add(ERROR_FILE_ENABLE);
        PROP_NAMES.add(DEBUG_FILE_ENABLE);
        PROP_NAMES.add(HTTP_FILE_ENABLE);
        PROP_NAMES.add(METRICS_FILE_ENABLE);
        PROP_NAMES.add(METRICS_LOG_FREQ_SEC);
        PROP_NAMES.add(ACCESS_FILE_ENABLE);
        PROP_NAMES.add(LOG_LEVEL_CHECKED);
        PROP_NAMES.add(SYSLOG_ENABLED);
        PROP_NAMES.add(METRICS_SL_ENABLED);
        PROP_NAMES.add(SYSTEM_LOG_SL_FACILITY);
        PROP_NAMES.add(HTTP_LOG_SL_FACILITY);
        PROP_NAMES.add(AUDIT_LOG_SL_FACILITY);
        PROP_NAMES.add(METRICS_LOG_SL_FACILITY);
        PROP_NAMES.add(SYSLOG_HOST);
        PROP_NAMES.add(SYSLOG_PORT);

        PROP_NAMES.add(AUDIT_ROLLING_ENABLE);
        PROP_NAMES.add(AUDIT_COMPRESSION_TYPE);
        PROP_NAMES.add(AUDIT_CLEAN_FILE_ON_START);
        PROP_NAMES.add(AUDIT_MAX_HISTORY);
        PROP_NAMES.add(AUDIT_MAX_FILE_SIZE);
        PROP_NAMES.add(AUDIT_CACHE_CLEANUP_TIMER_PERIOD);
        PROP_NAMES.add(AUDIT_CACHE_MAX_SIZE);
        PROP_NAMES.add(AUDIT_IDLE_TIME);
        PROP_NAMES.add(AUDIT_MAX_WRITE_DELAY);
    }

    /**
     * Loads a set of defaults that can be assumed to be reasonable default values.
     */
    public static void loadDefaults()
    {
        // The OS only selects default values. Anything already loaded from the file is kept.
        boolean windows = OSUtils.isWindows();

        // Each default applies only when the key is still unset, which is why loadFromFile must
        // run before this method.
        if(getProperty(Configuration.ROLLING_ENABLE) == null)
            setProperty(Configuration.ROLLING_ENABLE, windows ? "true" : "false");

        if(getProperty(Configuration.COMPRESSION_TYPE) == null)
            setProperty(Configuration.COMPRESSION_TYPE, windows ? "zip" : "gz");

        if(getProperty(Configuration.DIRECTORY) == null)
            setProperty(Configuration.DIRECTORY, windows ? "logs" : "/var/log");

        if(getProperty(Configuration.ACCESS_LOG_LEVEL) == null)
            setProperty(Configuration.ACCESS_LOG_LEVEL, windows ? "info" : "warn");

        if(getProperty(Configuration.CONSOLE_ENABLE) == null)
            setProperty(Configuration.CONSOLE_ENABLE, "true");

        // An empty string means no classes are listed for debug output.
        if(getProperty(Configuration.DEBUG_CLASSES) == null)
            setProperty(Configuration.DEBUG_CLASSES, "");

        if(getProperty(Configuration.FILE_NAME) == null)
            setProperty(Configuration.FILE_NAME, "networkserver");

        // 1048576 bytes is 1 MiB.
        if(getProperty(Configuration.MAX_FILE_SIZE) == null)
            setProperty(Configuration.MAX_FILE_SIZE, "1048576");

        if(getProperty(Configuration.CLEAN_FILE_ON_START) == null)
            setProperty(Configuration.CLEAN_FILE_ON_START, "true");

        if(getProperty(Configuration.MAX_HISTORY) == null)
            setProperty(Configuration.MAX_HISTORY, "7");

        if(getProperty(Configuration.SYSTEM_LOG_LEVEL) == null)
            setProperty(Configuration.SYSTEM_LOG_LEVEL, "warn");

        if(getProperty(Configuration.ERROR_LOG_LEVEL) == null)
            setProperty(Configuration.ERROR_LOG_LEVEL, "off");

        if(getProperty(Configuration.DEBUG_LOG_LEVEL) == null)
            setProperty(Configuration.DEBUG_LOG_LEVEL, "off");

        if(getProperty(Configuration.HTTP_LOG_LEVEL) == null)
            setProperty(Configuration.HTTP_LOG_LEVEL, "info");

        if(getProperty(Configuration.METRICS_LOG_LEVEL) == null)
            setProperty(Configuration.METRICS_LOG_LEVEL, "info");

        if(getProperty(Configuration.SYSTEM_FILE_ENABLE) == null)
            setProperty(Configuration.SYSTEM_FILE_ENABLE, "true");

        if(getProperty(Configuration.ERROR_FILE_ENABLE) == null)
            setProperty(Configuration.ERROR_FILE_ENABLE, "false");

        if(getProperty(Configuration.DEBUG_FILE_ENABLE) == null)
            setProperty(Configuration.DEBUG_FILE_ENABLE, "false");

        if(getProperty(Configuration.HTTP_FILE_ENABLE) == null)
            setProperty(Configuration.HTTP_FILE_ENABLE, "true");

        if(getProperty(Configuration.METRICS_FILE_ENABLE) == null)
            setProperty(Configuration.METRICS_FILE_ENABLE, "false");

        if(getProperty(Configuration.METRICS_LOG_FREQ_SEC) == null)
            setProperty(Configuration.METRICS_LOG_FREQ_SEC, "60");

        if(getProperty(Configuration.ACCESS_FILE_ENABLE) == null)
            setProperty(Configuration.ACCESS_FILE_ENABLE, "false");

        // This runs only when the flag is absent, in practice once per config file, since persist
        // then stores "true". Because the SYSTEM_LOG_LEVEL default above is already "warn", this
        // only changes a file that sets "info" without the flag. Afterwards, an "info" level set
        // by hand is left alone.
        if(getProperty(Configuration.LOG_LEVEL_CHECKED) == null)
            setProperty(Configuration.LOG_LEVEL_CHECKED, checkLogLevel());

        if(getProperty(Configuration.SYSLOG_ENABLED) == null)
            setProperty(Configuration.SYSLOG_ENABLED, Boolean.toString(false));

        if(getProperty(Configuration.METRICS_SL_ENABLED) == null)
            setProperty(Configuration.METRICS_SL_ENABLED, Boolean.toString(false));

        if(getProperty(Configuration.SYSTEM_LOG_SL_FACILITY) == null)
            setProperty(Configuration.SYSTEM_LOG_SL_FACILITY, "LOCAL0");

        if(getProperty(Configuration.HTTP_LOG_SL_FACILITY) == null)
            setProperty(Configuration.HTTP_LOG_SL_FACILITY, "LOCAL1");

        if(getProperty(Configuration.AUDIT_LOG_SL_FACILITY) == null)
            setProperty(Configuration.AUDIT_LOG_SL_FACILITY, "LOCAL2");

        if(getProperty(Configuration.METRICS_LOG_SL_FACILITY) == null)
            setProperty(Configuration.METRICS_LOG_SL_FACILITY, "LOCAL3");

        if(getProperty(Configuration.SYSLOG_HOST) == null)
            setProperty(Configuration.SYSLOG_HOST, "localhost");

        // 514 is the standard syslog port.
        if(getProperty(Configuration.SYSLOG_PORT) == null)
            setProperty(Configuration.SYSLOG_PORT, Integer.toString(514));

        if(getProperty(Configuration.AUDIT_ROLLING_ENABLE) == null)
            setProperty(Configuration.AUDIT_ROLLING_ENABLE, "true");

        if(getProperty(Configuration.AUDIT_COMPRESSION_TYPE) == null)
            setProperty(Configuration.AUDIT_COMPRESSION_TYPE, "zip");

        if(getProperty(Configuration.AUDIT_CLEAN_FILE_ON_START) == null)
            setProperty(Configuration.AUDIT_CLEAN_FILE_ON_START, "true");

        if(getProperty(Configuration.AUDIT_MAX_HISTORY) == null)
            setProperty(Configuration.AUDIT_MAX_HISTORY, "30");

        if(getProperty(Configuration.AUDIT_MAX_FILE_SIZE) == null)
            setProperty(Configuration.AUDIT_MAX_FILE_SIZE, "1048576");

        // The cleanup period is in ms. With an idle time of 5000 and a max delay of 15000, entries
        // are flushed at the next 30000 ms check after those thresholds pass.
        if(getProperty(Configuration.AUDIT_CACHE_CLEANUP_TIMER_PERIOD) == null)
            setProperty(Configuration.AUDIT_CACHE_CLEANUP_TIMER_PERIOD, "30000");

        // The limit applies per AuditLogType, not in total.
        if(getProperty(Configuration.AUDIT_CACHE_MAX_SIZE) == null)
            setProperty(Configuration.AUDIT_CACHE_MAX_SIZE, "500");

        if(getProperty(Configuration.AUDIT_IDLE_TIME) == null)
            setProperty(Configuration.AUDIT_IDLE_TIME, "5000");

        if(getProperty(Configuration.AUDIT_MAX_WRITE_DELAY) == null)
            setProperty(Configuration.AUDIT_MAX_WRITE_DELAY, "15000");
    }

    /**
     * Holds the logger configuration options.
     */
    private static Properties m_props;

    /**
     * Loads the configuration if it hasn't been loaded yet: reads the config file, fills in the defaults and persists
     * the result back to the file.
     */
    protected static void initProps()
    {
        // m_props is assigned before loading. The getProperty and setProperty calls made during
        // loading therefore see it as non-null and don't re-enter initProps. Those callers are
        // synchronized on the class, so this runs under that lock.
        if(m_props == null)
        {
            m_props = new Properties();
            loadFromFile();
            loadDefaults();
            try
            {
                // Writing back right away makes the file list every known key, including defaulted
                // ones.
                persist();
            }
            catch(IOException e)
            {
                // A failed write is reported and the in-memory settings are still used.
                System.err.println("Couldn't persist logging.ini");
            }
        }
    }

    /**
     * Reads the logging settings from the file named by the {@link #CONFIG_FILE_PROPERTY} system property, or
     * {@link #DEFAULT_CONFIGURATION_FILE} if it isn't set, and configures the internal structures with them.
     */
    private static void loadFromFile()
    {
        String filename= System.getProperty(CONFIG_FILE_PROPERTY);

        filename = (filename == null) ? DEFAULT_CONFIGURATION_FILE : filename;

        try
        {
            BufferedReader file = new BufferedReader(new FileReader(filename));

            // prepare to read all of the lines
            String line;
            // Group 1 is everything before the first '=' and group 2 is the rest, so values may
            // contain '='. Example: "max_history = 7" gives the key "max_history" and the value
            // "7".
            Pattern param_pattern = Pattern.compile("^\\s*([^=]*)\\s*=\\s*(.*)$");
            Matcher param_matcher;

            while((line = file.readLine()) != null)
            {
                // skip empty lines and comments
                if(line.matches("^\\s*#.*") || line.matches("^\\s*$"))
                    continue;

                param_matcher = param_pattern.matcher(line);
                if(param_matcher.matches())
                {
                    String param_name = param_matcher.group(1).trim();
                    String param_value = param_matcher.group(2).trim();

                    // A value starting with a quote can span lines. Lines are joined with '\n'
                    // until one ends with a quote, then the outer quotes are stripped. Example: "a
                    // then b" gives a, newline, b.
                    if(param_value.startsWith("\""))
                    {
                        // keep reading until we hit another quotation
                        while(param_value.length() < 2 || !param_value.endsWith("\""))
                        {
                            // An unterminated quote ends the read. Settings read before it stay
                            // set.
                            if((line = file.readLine()) == null)
                                throw new IOException("Reached end of file while reading quoted parameter.");
                            param_value += "\n" + line.trim();
                        }
                        param_value = param_value.substring(1, param_value.length() - 1);
                    }

                    try
                    {
                        // Unknown keys are ignored silently here rather than reported.
                        setProperty(param_name, param_value);
                    }
                    catch(RuntimeException e)
                    {
                        System.err.println("Couldn't set setting: " + e.getMessage());
                    }
                }
                else
                    System.err.println("Bad line in configuration file: "+ filename +", " + line);
            }
            file.close();
        }
        catch(FileNotFoundException e)
        {
            // A missing file is not fatal. Defaults fill every key and initProps then creates the
            // file.
            System.err.println("Can't open configuration file: "+ filename);
        }
        catch(IOException e)
        {
            System.err.println("Couldn't read from configuration file: " + filename + ", " + e.getMessage());
        }
    }

    /**
     * Persists the current state of the configuration to a text file which can later be read by initProps(). Any
     * previous elements of the file will be maintained so that the file can get more information placed into it later
     * if needed.
     */
    public static synchronized void persist() throws IOException
    {
        // Nothing has been loaded, so there is nothing to write.
        if(m_props == null)
            return;

        String filename= System.getProperty(CONFIG_FILE_PROPERTY);

        filename = (filename == null) ? DEFAULT_CONFIGURATION_FILE : filename;

        // Go through the existing file (if any) and update the values of the properties found in it.
        ArrayList<String> lines = new ArrayList<String>();
        // Starts with every known key. Keys found in the existing file are removed as they are
        // rewritten, and whatever remains is appended at the end.
        Set<String> to_write = new HashSet<String>();
        to_write.addAll(PROP_NAMES);

        // The existing lines are read so that comments, ordering and unknown keys survive the
        // rewrite. If reading fails, every known key is appended instead.
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(filename));
            String line = in.readLine();

            while(line != null)
            {
                lines.add(line);
                line = in.readLine();
            }
            in.close();

        }
        catch(IOException e)
        {
            // failure is probably okay
        }

        String line;
        StringBuffer output = new StringBuffer();

        while(lines.size() > 0)
        {
            line = lines.remove(0);
            if(line.endsWith("="))
                line = line + " ";

            // Lines without '=' are copied unchanged.
            int idx = line.indexOf("=");
            if(idx >= 0)
            {
                String key = line.substring(0, idx).trim();
                String value = line.substring(idx+1, line.length()).trim();

                // Quoted multi-line values are gathered the same way loadFromFile reads them, so
                // each one is replaced as a whole.
                if(value.startsWith("\""))
                {
                    // keep reading until we hit another quotation
                    while(value.length() < 2 || !value.endsWith("\""))
                    {
                        if(lines.size() == 0)
                        {
                            Slf4jLoggerManager.getSystemLogger().warn("Failed to persist config file, read past end of file while processing a quoted parameter.");
                            // Returns before the file is opened, so an unterminated quote leaves
                            // the file untouched.
                            return;
                        }
                        line = lines.remove(0);
                        value += "\n" + line.trim();
                    }
                    value = value.substring(1, value.length() - 1);
                }

                // use the current value of the property if it has one
                String new_value = getProperty(key);
                // The in-memory value wins. Unknown keys are never stored, so they keep their
                // value from the file.
                if(new_value != null)
                    value = new_value;

                value = value.trim();

                // Multi-line values are written back in quotes so loadFromFile reads them again as
                // one value. Example: a, newline, b is written as key= "a followed by a line b".
                if(value.contains("\n"))
                {
                    String[] value_bits = value.split("\n");

                    output.append(key);
                    output.append("= \"");
                    output.append(value_bits[0]);

                    for(int i = 1; i < value_bits.length; i++)
                    {
                        output.append("\n");
                        output.append(value_bits[i]);
                    }
                    output.append("\"\n");
                }
                else
                {
                    output.append(key);
                    output.append("= ");
                    output.append(value);
                    output.append("\n");
                }

                to_write.remove(key);
            }
            else
            {
                // nothing changed, just write the original line to the output.
                output.append(line);
                output.append("\n");
            }
        }

        // write in any parameters that weren't previously read in from a file.
        Iterator<String> it = to_write.iterator();
        // A blank line separates the appended keys from the existing content. Their order follows
        // HashSet iteration and is not fixed.
        if(it.hasNext())
        {
            output.append("\n");

            while(it.hasNext())
            {
                String key = it.next();
                // A known key with no value is written with an empty value.
                String value = getProperty(key);
                if(value == null)
                    value = "";

                if(value.contains("\n"))
                {
                    String[] value_bits = value.split("\n");

                    output.append(key);
                    output.append("= \"");
                    output.append(value_bits[0]);

                    for(int j = 1; j < value_bits.length; j++)
                    {
                        output.append("\n");
                        output.append(value_bits[j]);
                    }
                    output.append("\"\n");
                }
                else
                {
                    output.append(key);
                    output.append("= ");
                    output.append(value);
                    output.append("\n");
                }
            }
        }

        // The whole file is rewritten, and the opening truncates it.
        PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));
        ps.print(output.toString());
        ps.close();//has to be close'd for the ref count of the handle to be decremented.
    }

    /**
     * Moves the system log level to warn if it is unset or set to info, and returns the value to store in
     * {@link #LOG_LEVEL_CHECKED}.
     */
    private static String checkLogLevel()
    {
        // Treats an unset level the same as "info".
        if(getProperty(Configuration.SYSTEM_LOG_LEVEL) == null ||
           getProperty(Configuration.SYSTEM_LOG_LEVEL).equals("info"))
        {
            setProperty(Configuration.SYSTEM_LOG_LEVEL, "warn");
        }

        return "true";
    }

    /**
     * Sets the property value if the key is one of the known properties.
     * 
     * @param key The name of setting to update.
     * @param val The value to set the setting to.
     */
    public static synchronized void setProperty(String key, String val)
    {
        if(m_props == null)
            initProps();
        // Unknown keys are dropped silently. This is what limits the stored settings to
        // PROP_NAMES.
        if(PROP_NAMES.contains(key))
        {
            m_props.setProperty(key, val);
        }
    }

    /**
     * Gets the property value.
     * 
     * @param key the name of setting to get.
     * @return the value of the setting, or null if not found.
     */
    public static synchronized String getProperty(String key)
    {
        if(m_props == null)
            initProps();
        return m_props.getProperty(key);
    }
}
