package com.fennoza.server.metrics;

import com.fennoza.utils.logger.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.concurrent.TimeUnit;

/**
 * Class to control writing of metrics out to log files.
 */
public class MetricsLocalRecorder {
    /**
     * Writes to the metrics logger and, when one exists, to the metrics database.
     */
    private final JsonSlf4jReporter reporter;

    public MetricsLocalRecorder(MetricsManager metricsManager) {
        reporter = new JsonSlf4jReporter(
                metricsManager.getRegistry(),
                "metrics",
                metricsManager.getDatabase(),
                Slf4jLoggerManager.getMetricsLogger());
    }

    /**
     * The period comes from metrics_log_freq_sec. A missing or non-numeric value falls back to 60
     * seconds.
     */
    public void start() {
        long logFreq;
        try {
            // If user sets a value use that, else default to 1 minute.
            logFreq = Long.parseLong(Configuration.getProperty("metrics_log_freq_sec"));
        } catch (NumberFormatException e) {
            logFreq = 60;
        }

        reporter.start(logFreq, TimeUnit.SECONDS);
    }

    public void stop() {
        reporter.stop();
    }
}
