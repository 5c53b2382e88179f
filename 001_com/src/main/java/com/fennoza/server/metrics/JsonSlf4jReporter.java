/*
 * Turns each scheduled snapshot of a Dropwizard metric registry into one JSON object, writes it as
 * a single line to the given SLF4J logger and, when a metrics database is present, hands the same
 * object to it. The base ScheduledReporter calls report once per period after start, passing every
 * metric sorted by name, and each metric kind gets its own nested object keyed by metric name. The
 * two jsonify overloads shape histogram or timer snapshots and meters. The inherited unit
 * converters scale durations and rates to the seconds chosen in the constructor.
 */
package com.fennoza.server.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class JsonSlf4jReporter extends ScheduledReporter {
    public static final String FIFTEEN_MINUTE_WEIGHTED_RATE = "fifteen_minute_weighted_rate";
    public static final String FIVE_MINUTE_WEIGHTED_RATE = "five_minute_weighted_rate";
    public static final String ONE_MINUTE_WEIGHTED_RATE = "one_minute_weighted_rate";
    public static final String MEAN_RATE = "mean_rate";
    public static final String COUNT = "count";
    public static final String METERS = "meters";
    public static final String TIMERS = "timers";
    public static final String HISTOGRAMS = "histograms";
    public static final String COUNTERS = "counters";
    public static final String GAUGES = "gauges";
    public static final String STD_DEV = "std_dev";
    public static final String MIN = "min";
    public static final String MEAN = "mean";
    public static final String MAX = "max";
    public static final String DURATION_UNIT = "duration_unit";
    public static final String RATE_UNIT = "rate_unit";
    private MetricsDatabase metricsDatabase;
    private Logger logger;

    /**
     * Accepts every metric and fixes both rate and duration units to seconds, so rates come out
     * per second and timer durations are scaled down from nanoseconds; database may be null, which
     * only skips persistence.
     */
    protected JsonSlf4jReporter(MetricRegistry registry, String name, MetricsDatabase database, Logger logger) {
        super(registry, name, MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.SECONDS);

        this.metricsDatabase = database;
        this.logger = logger;
    }

    /**
     * Each metric is serialised inside its own try block, so one value that org.json rejects, such
     * as a NaN or infinite gauge, is logged at debug and left out while the rest of the report
     * still goes out; the outer catch covers only the top-level puts.
     */
    @Override
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
                       SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters,
                       SortedMap<String, Timer> timers) {

        JSONObject reportJson = new JSONObject();

        try {
            reportJson.put("timestamp", System.currentTimeMillis());

            JSONObject gaugesJson = new JSONObject();
            gauges.forEach((key, gauge) -> {
                try {
                    // A gauge returning null adds nothing for its key, because org.json's put
                    // removes the key when given a null value.
                    gaugesJson.put(key, gauge.getValue());
                } catch (JSONException e) {
                    Slf4jLoggerManager.getSystemLogger().debug("Unable to serialise value for key '" + key + "'.", e);
                }
            });
            reportJson.put("gauges", gaugesJson);

            JSONObject countersJson = new JSONObject();
            counters.forEach((key, counter) -> {
                try {
                    countersJson.put(key, counter.getCount());
                } catch (JSONException e) {
                    Slf4jLoggerManager.getSystemLogger().debug("Unable to serialise value for key '" + key + "'.", e);
                }
            });
            reportJson.put("counters", countersJson);

            JSONObject histogramsJson = new JSONObject();
            histograms.forEach((key, histogram) -> {
                try {
                    // Plain histograms pass false, so their max, mean, min and deviation stay in
                    // whatever units the callers recorded.
                    histogramsJson.put(key, jsonify(histogram.getSnapshot(), false));
                } catch (JSONException e) {
                    Slf4jLoggerManager.getSystemLogger().debug("Unable to serialise value for key '" + key + "'.", e);
                }
            });
            reportJson.put("histograms", histogramsJson);

            JSONObject metersJson = new JSONObject();
            meters.forEach((key, meter) -> {
                try {
                    metersJson.put(key, jsonify(meter));
                } catch (JSONException e) {
                    Slf4jLoggerManager.getSystemLogger().debug("Unable to serialise value for key '" + key + "'.", e);
                }
            });
            reportJson.put("meters", metersJson);

            JSONObject timersJson = new JSONObject();
            timers.forEach((key, timer) -> {
                try {
                    // Timer snapshots hold nanoseconds, hence the true flag; a max of
                    // 2,500,000,000 becomes 2.5 with the seconds duration unit.
                    JSONObject timerJson = jsonify(timer.getSnapshot(), true);
                    timerJson.put("count", timer.getCount());
                    // With the seconds rate unit, convertRate multiplies by one, so this and the
                    // three weighted rates below are all per second.
                    timerJson.put("mean_rate", convertRate(timer.getMeanRate()));
                    timerJson.put("one_minute_weighted_rate", timer.getOneMinuteRate());
                    timerJson.put("five_minute_weighted_rate", timer.getFiveMinuteRate());
                    timerJson.put("fifteen_minute_weighted_rate", timer.getFifteenMinuteRate());
                    timersJson.put(key, timerJson);
                } catch (JSONException e) {
                    Slf4jLoggerManager.getSystemLogger().debug("Unable to serialise value for key '" + key + "'.", e);
                }
            });
            reportJson.put("timers", timersJson);

            // Write out units too.
            reportJson.put("rate_unit", getRateUnit());
            reportJson.put("duration_unit", getDurationUnit());

            // The whole report is one JSON line on the metrics logger, and it is written before
            // the database call, so the log line is already out whatever that call does.
            logger.info(reportJson.toString());
            // Null when MetricsManager could not create its database; reports are then only
            // logged.
            if (metricsDatabase != null) {
                metricsDatabase.purgeAndAdd(reportJson);
            }
        } catch (JSONException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown generating metrics.", e);
        }
    }

    @NotNull
    private JSONObject jsonify(Snapshot snapshot, boolean isTimer) {
        JSONObject histogramJson = new JSONObject();

        double max = snapshot.getMax();
        double mean = snapshot.getMean();
        double min = snapshot.getMin();
        double stdDev = snapshot.getStdDev();

        // Scale timer values only if they're in nanoseconds.
        if (isTimer) {
            max = convertDuration(max);
            mean = convertDuration(mean);
            min = convertDuration(min);
            stdDev = convertDuration(stdDev);
        }

        histogramJson.put(MAX, max);
        histogramJson.put(MEAN, mean);
        histogramJson.put(MIN, min);
        histogramJson.put(STD_DEV, stdDev);

        return histogramJson;
    }

    @NotNull
    private JSONObject jsonify(Meter meter) {
        JSONObject meterJson = new JSONObject();
        meterJson.put(COUNT, meter.getCount());
        meterJson.put(MEAN_RATE, convertRate(meter.getMeanRate()));
        meterJson.put(ONE_MINUTE_WEIGHTED_RATE, convertRate(meter.getOneMinuteRate()));
        meterJson.put(FIVE_MINUTE_WEIGHTED_RATE, convertRate(meter.getFiveMinuteRate()));
        meterJson.put(FIFTEEN_MINUTE_WEIGHTED_RATE, convertRate(meter.getFifteenMinuteRate()));

        return meterJson;
    }
}
