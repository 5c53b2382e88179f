/*
 * Creates every metric of the set once, in the constructor, and stores it in a concurrent map
 * under its label's key. Callers fetch metrics by typed label, so they get the right metric class
 * without casting. Meters count rates, Timers time queries, and RunnableHistograms keep a
 * one-minute sliding window that runHistograms feeds. buildHistogram can add histograms later, and
 * getMetrics hands a registry a read-only copy.
 */
package com.fennoza.server.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Reservoir;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.codahale.metrics.Timer;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.fennoza.server.metrics.gauges.SupplierGauge;
import com.fennoza.server.metrics.gauges.UsableDiskSpaceGaugeAbstract;
import com.fennoza.server.metrics.histograms.RunnableHistogram;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The EVS metric set. Each metric is named by a typed label whose key is also the registry name
 * and the METRICS table column (see QMetrics). Bandwidth histograms take one sample a second from
 * their sampler when runHistograms is called.
 */
public class Metrics implements MetricSet {

    /**
     * Each label's type parameter must match the class the constructor stores under its key,
     * because getMetric casts without checking.
     */
    public static final MetricLabel<Meter> ENCODER_CONNECTION_RATE = new MetricLabel<>("encoder_connection_rate");
    public static final MetricLabel<Meter> NEW_MUX_CONTROL_SESSION_RATE = new MetricLabel<>("new_mux_control_session_rate");
    public static final MetricLabel<Meter> RECONNECT_MUX_CONTROL_SESSION_RATE = new MetricLabel<>("reconnect_mux_control_session_rate");
    public static final MetricLabel<Meter> MUX_PACKET_TIMEOUTS = new MetricLabel<>("mux_packet_timeouts");
    public static final MetricLabel<Meter> MUX_CONTROL_SESSION_EVENT_RATE = new MetricLabel<>("mux_control_session_event_rate");
    public static final MetricLabel<Meter> MUX_CONTROL_SESSION_MESSAGE_RATE = new MetricLabel<>("mux_control_session_message_rate");
    public static final MetricLabel<Meter> MUX_CONTROL_SESSION_RESPONSE_RATE = new MetricLabel<>("mux_control_session_response_rate");
    public static final MetricLabel<Meter> CS_EVENT_RATE = new MetricLabel<>("cs_event_rate");
    public static final MetricLabel<Meter> CS_MESSAGE_RATE = new MetricLabel<>("cs_message_rate");
    public static final MetricLabel<Meter> CS_RESPONSE_RATE = new MetricLabel<>("cs_response_rate");
    public static final MetricLabel<Meter> VIEWERS_NEW_CONNECTIONS = new MetricLabel<>("viewers_new_connections");
    public static final MetricLabel<Meter> VIEWERS_RECONNECTIONS = new MetricLabel<>("viewers_reconnections");
    public static final MetricLabel<Meter> KEYFRAME_REQUEST_RATE = new MetricLabel<>("keyframe_request_rate");
    public static final MetricLabel<Meter> DROPPED_CONNECT_ATTEMPTS = new MetricLabel<>("dropped_connect_attempts");
    public static final MetricLabel<Meter> VIDEO_RETRANSMIT_RATE = new MetricLabel<>("video_retransmit_rate");
    public static final MetricLabel<Meter> READ_WRITE_QUERY_RATE = new MetricLabel<>("read_write_query_rate");
    public static final MetricLabel<Meter> READ_ONLY_QUERY_RATE = new MetricLabel<>("read_only_query_rate");
    public static final MetricLabel<Meter> READ_ONLY_ERROR_RATE = new MetricLabel<>("read_only_error_rate");
    public static final MetricLabel<Meter> READ_WRITE_ERROR_RATE = new MetricLabel<>("read_write_error_rate");

    public static final MetricLabel<Timer> READ_ONLY_QUERY_EXECUTION_TIME = new MetricLabel<>("read_only_query_execution_time");
    public static final MetricLabel<Timer> READ_WRITE_QUERY_EXECUTION_TIME = new MetricLabel<>("read_write_query_execution_time");

    public static final MetricLabel<RunnableHistogram> MUX_INCOMING_BANDWIDTH = new MetricLabel<>("mux_incoming_bandwidth");
    public static final MetricLabel<RunnableHistogram> MUX_OUTGOING_BANDWIDTH = new MetricLabel<>("mux_outgoing_bandwidth");
    public static final MetricLabel<RunnableHistogram> CC_RECEIVE_BW = new MetricLabel<>("cc_receive_bw");
    public static final MetricLabel<RunnableHistogram> CC_SEND_BW = new MetricLabel<>("cc_send_bw");
    public static final MetricLabel<RunnableHistogram> VIDEO_SOCKET_RECEIVE_BW = new MetricLabel<>("video_socket_receive_bw");
    public static final MetricLabel<RunnableHistogram> VIDEO_SOCKET_SEND_BW = new MetricLabel<>("video_socket_send_bw");
    public static final MetricLabel<RunnableHistogram> OTHER_CHANNELS_RECEIVE_BW = new MetricLabel<>("other_channels_receive_bw");
    public static final MetricLabel<RunnableHistogram> OTHER_CHANNELS_SEND_BW = new MetricLabel<>("other_channels_send_bw");

    public static final MetricLabel<SupplierGauge<Long>> REPLICATION_DELAY = new MetricLabel<>("replication_delay");
    public static final MetricLabel<SupplierGauge<Double>> CPU_UTILISATION = new MetricLabel<>("cpu_utilisation");
    public static final MetricLabel<SupplierGauge<Double>> MEMORY_UTILISATION = new MetricLabel<>("memory_utilisation");
    public static final MetricLabel<SupplierGauge<Integer>> ONLINE_VIEWER_COUNT = new MetricLabel<>("online_viewer_count");
    public static final MetricLabel<SupplierGauge<Integer>> ENCODER_ONLINE_COUNT = new MetricLabel<>("encoder_online_count");
    public static final MetricLabel<SupplierGauge<Integer>> APP_POOL_SIZE = new MetricLabel<>("app_pool_size");
    public static final MetricLabel<SupplierGauge<Integer>> APP_READ_POOL_SIZE = new MetricLabel<>("app_read_pool_size");
    public static final MetricLabel<SupplierGauge<Integer>> AUTH_POOL_SIZE = new MetricLabel<>("auth_pool_size");
    public static final MetricLabel<SupplierGauge<Integer>> AUTH_READ_POOL_SIZE = new MetricLabel<>("auth_read_pool_size");
    public static final MetricLabel<SupplierGauge<Long>> DB_DISK_USAGE = new MetricLabel<>("db_disk_usage");
    public static final MetricLabel<UsableDiskSpaceGaugeAbstract> FREE_DISK = new MetricLabel<>("free_disk");
    public static final MetricLabel<FileDescriptorRatioGauge> FILEDESCRIPTOR_UTILISATION = new MetricLabel<>("filedescriptor_utilisation");

    /**
     * A ConcurrentHashMap, so buildHistogram can add entries while other threads read the map or
     * run the histograms. Two labels with the same key would share one entry, and the later put
     * would win.
     */
    private final Map<String, Metric> metrics = new ConcurrentHashMap<>();

    public Metrics() {
        // Each label in this list gets its own Meter. A Meter label left out of the list has no
        // metric, and getMetric returns null for it.
        for (MetricLabel<Meter> label : java.util.Arrays.asList(ENCODER_CONNECTION_RATE, NEW_MUX_CONTROL_SESSION_RATE,
                RECONNECT_MUX_CONTROL_SESSION_RATE, MUX_PACKET_TIMEOUTS, MUX_CONTROL_SESSION_EVENT_RATE,
                MUX_CONTROL_SESSION_MESSAGE_RATE, MUX_CONTROL_SESSION_RESPONSE_RATE, CS_EVENT_RATE, CS_MESSAGE_RATE,
                CS_RESPONSE_RATE, VIEWERS_NEW_CONNECTIONS, VIEWERS_RECONNECTIONS, KEYFRAME_REQUEST_RATE,
                DROPPED_CONNECT_ATTEMPTS, VIDEO_RETRANSMIT_RATE, READ_WRITE_QUERY_RATE, READ_ONLY_QUERY_RATE,
                READ_ONLY_ERROR_RATE, READ_WRITE_ERROR_RATE)) {
            metrics.put(label.key, new Meter());
        }
        metrics.put(READ_ONLY_QUERY_EXECUTION_TIME.key, new Timer());
        metrics.put(READ_WRITE_QUERY_EXECUTION_TIME.key, new Timer());

        for (MetricLabel<RunnableHistogram> label : java.util.Arrays.asList(MUX_INCOMING_BANDWIDTH,
                MUX_OUTGOING_BANDWIDTH, CC_RECEIVE_BW, CC_SEND_BW, VIDEO_SOCKET_RECEIVE_BW, VIDEO_SOCKET_SEND_BW,
                OTHER_CHANNELS_RECEIVE_BW, OTHER_CHANNELS_SEND_BW)) {
            // Each histogram keeps only samples from the last minute. At one sample a second, that
            // is about 60 values at any time.
            metrics.put(label.key, new RunnableHistogram(new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES)));
        }

        // Each gauge starts with a zero of the boxed type its label declares: 0L for Long, 0.0 for
        // Double and 0 for Integer.
        metrics.put(REPLICATION_DELAY.key, new SupplierGauge<>(0L));
        metrics.put(CPU_UTILISATION.key, new SupplierGauge<>(0.0));
        metrics.put(MEMORY_UTILISATION.key, new SupplierGauge<>(0.0));
        metrics.put(ONLINE_VIEWER_COUNT.key, new SupplierGauge<>(0));
        metrics.put(ENCODER_ONLINE_COUNT.key, new SupplierGauge<>(0));
        metrics.put(APP_POOL_SIZE.key, new SupplierGauge<>(0));
        metrics.put(APP_READ_POOL_SIZE.key, new SupplierGauge<>(0));
        metrics.put(AUTH_POOL_SIZE.key, new SupplierGauge<>(0));
        metrics.put(AUTH_READ_POOL_SIZE.key, new SupplierGauge<>(0));
        metrics.put(DB_DISK_USAGE.key, new SupplierGauge<>(0L));
        metrics.put(FREE_DISK.key, new UsableDiskSpaceGaugeAbstract());
        // FileDescriptorRatioGauge, from the metrics library, reports the process's open file
        // descriptors as a fraction of its maximum.
        metrics.put(FILEDESCRIPTOR_UTILISATION.key, new FileDescriptorRatioGauge());
    }

    /**
     * Returns null for a label that names no metric of this set.
     */
    @SuppressWarnings("unchecked")
    public <T extends Metric> T getMetric(MetricLabel<T> label) {
        // The unchecked cast holds because the constructor stores the class each label declares. A
        // caller-made label whose key names a metric of another class fails with
        // ClassCastException only where the result is used.
        return (T) metrics.get(label.key);
    }

    /**
     * Adds a histogram under the label. Registering it with a registry is left to the caller.
     */
    public Histogram buildHistogram(MetricLabel<Histogram> label, Reservoir reservoir) {
        Histogram histogram = new Histogram(reservoir);
        // putIfAbsent keeps the first metric stored under a key, so repeated or concurrent calls
        // for one label share a single histogram, and the newly built one is dropped.
        Metric existing = metrics.putIfAbsent(label.key, histogram);
        // If the key already holds a metric that is not a Histogram, the new histogram is returned
        // but never stored, so it is not part of this set.
        return existing instanceof Histogram ? (Histogram) existing : histogram;
    }

    /**
     * Takes one sample from every sampled histogram.
     */
    public void runHistograms() {
        // Only RunnableHistogram entries are run, so plain Histograms added by buildHistogram are
        // never sampled here. A histogram added during iteration may or may not be run this round.
        metrics.values().stream()
                .filter(RunnableHistogram.class::isInstance)
                .forEach(metric -> ((RunnableHistogram) metric).run());
    }

    @Override
    public Map<String, Metric> getMetrics() {
        // Copies into a LinkedHashMap so the registry gets a fixed snapshot. Its order is whatever
        // order the concurrent map iterates in, and metrics added later do not appear in it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(metrics));
    }

    /**
     * Ties a metric name to its metric class at compile time. equals is not overridden, so labels
     * compare by identity, but lookups use only key.
     */
    public static class MetricLabel<T extends Metric> {
        public final String key;

        public MetricLabel(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            // Returns the bare key, so a label logs or concatenates as its metric name.
            return key;
        }
    }
}
