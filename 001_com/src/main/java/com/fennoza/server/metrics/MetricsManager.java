/*
 * Wires the application's metric set into a Dropwizard registry and keeps per-node response-time
 * histograms that are created on demand. The constructor opens an optional metrics database and
 * attaches suppliers that compute replication delay, CPU and memory use, and viewer and encoder
 * counts each time those gauges are read. It then registers the metric set together with JVM
 * memory and garbage-collection gauge sets and starts a one-second task that runs the metric set's
 * histogram pass. The registry and database are exposed for the local recorder, and
 * releaseResources stops the task.
 */
package com.fennoza.server.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import liquibase.exception.DatabaseException;

import org.apache.commons.lang3.StringUtils;

import oshi.SystemInfo;

public class MetricsManager {
    public static final long TIMER_TASK_PERIOD_SECS = 1L;

    private final MetricRegistry registry;
    private MetricsDatabase database;

    private SystemInfo systemInfo;

    private ScheduledExecutorService taskExecutor;
    private Metrics metrics;

    public MetricsManager(MetricRegistry registry, Metrics metrics, ControlLookup sessions, Supplier<ClusterServer> server) {
        // A failed database is stored as null instead of being thrown, so the manager and its
        // gauges still work and reporters just skip persistence.
        try {
            this.database = new MetricsDatabase();
        } catch (DatabaseException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to create metrics database." +
                    "Online metrics won't be available.", e);
            this.database = null;
        }
        this.registry = registry;
        this.metrics = metrics;

        // Set suppliers for the EVS specific gauges.
        this.metrics.getMetric(Metrics.REPLICATION_DELAY).setSupplier((() -> {
            try {
                // The timestamp is compared with the wall clock in milliseconds, so the gauge
                // reads how long ago the last replicated transaction ran; a timestamp 1500 ms old
                // gives 1500.
                long lastExecuted = PgFlockFactory.getLocalCluster().status().getFlockXactTimestamp();

                // If zero we've never replicated since coming online, value 0 represents in sync (no delay).
                // A value above 0 represents a delay, the longer the value the worse the delay.
                if (lastExecuted == 0) {
                    return 0L;
                }
                return System.currentTimeMillis() - lastExecuted;
            } catch (PgClusterProcessException e) {
                // Return -1 to signify error.
                return -1L;
            }
        }));

        // One SystemInfo instance is shared by the CPU and memory suppliers below.
        systemInfo = new SystemInfo();

        this.metrics.getMetric(Metrics.CPU_UTILISATION).setSupplier(() ->
                systemInfo.getHardware().getProcessor().getSystemCpuLoad());

        // The cast happens before dividing, so the used fraction is not truncated to zero by long
        // division; 16 GiB total with 4 GiB available gives 0.75.
        this.metrics.getMetric(Metrics.MEMORY_UTILISATION).setSupplier(() -> (double)
                (systemInfo.getHardware().getMemory().getTotal() - systemInfo.getHardware().getMemory().getAvailable()) /
                        systemInfo.getHardware().getMemory().getTotal());

        // Set gauge for online viewer count
        this.metrics.getMetric(Metrics.ONLINE_VIEWER_COUNT).setSupplier((() -> {
            // The counter is atomic because a lambda cannot reassign a local int, and it starts
            // again at zero on every read of the gauge.
            AtomicInteger viewerCount = new AtomicInteger(0);

            // server.get() is called only when the gauge is read, once per session that reaches
            // that check, never during construction.
            sessions.getSessionsByRole("viewer").stream()
                    // Count only licenced viewers with a principal on this server.
                    .filter(session -> StringUtils.isNotEmpty(session.principalName) && session.licenced &&
                            session.getServer().equals(server.get().getUUID()))
                    .forEach(session -> viewerCount.incrementAndGet());

            return viewerCount.get();
        }));

        // Set gauge for online encoder count
        this.metrics.getMetric(Metrics.ENCODER_ONLINE_COUNT).setSupplier((() -> {
            AtomicInteger encoderCount = new AtomicInteger(0);

            // Encoders are counted by server alone, with no principal or licence check.
            sessions.getSessionsByRole("encoder").stream()
                    .filter(session -> session.getServer().equals(server.get().getUUID()))
                    .forEach(session -> encoderCount.incrementAndGet());

            return encoderCount.get();
        }));

        // registerAll throws if a name is already registered, so these three sets must not share
        // metric names.
        registry.registerAll(metrics);
        registry.registerAll(new MemoryUsageGaugeSet());
        registry.registerAll(new GarbageCollectorMetricSet());

        // Start histogram copier task
        scheduleTasks();
    }

    public void updateNodeResponseTime(String responder, String peer, long time) {
        // Responder and peer are joined with a literal %% separator; responder A and peer B give
        // node_response_time_A%%B.
        Metrics.MetricLabel<Histogram> label = new Metrics.MetricLabel<>("node_response_time_" + responder + "%%" + peer);
        Histogram histogram;
        // The histogram is built and registered on the first update for a pair, with a sliding
        // five-minute window so its statistics cover only recent samples.
        if ((histogram = metrics.getMetric(label)) == null) {
            histogram = metrics.buildHistogram(label,
                    new SlidingTimeWindowReservoir(5, TimeUnit.MINUTES));
            registry.register(label.key, histogram);
        }

        histogram.update(time);
    }

    /**
     * Gives whatever the metric set holds for this key, which the updater's null check treats as
     * null before the first update for the pair.
     */
    public Histogram getNodeResponseTimeMetric(String responder, String peer) {
        Metrics.MetricLabel<Histogram> label = new Metrics.MetricLabel<>("node_response_time_" + responder + "%%" + peer);
        return metrics.getMetric(label);
    }

    /**
     * Follows the same pattern as the node response-time methods, with a distinct key prefix so
     * the two families of histograms stay apart.
     */
    public void updateMessagingNodeResponseTime(String responder, String peer, long time) {
        Metrics.MetricLabel<Histogram> label = new Metrics.MetricLabel<>("messaging_node_response_time_"
                + responder + "%%" + peer);
        Histogram histogram;
        if ((histogram = metrics.getMetric(label)) == null) {
            histogram = metrics.buildHistogram(label,
                    new SlidingTimeWindowReservoir(5, TimeUnit.MINUTES));
            registry.register(label.key, histogram);
        }

        histogram.update(time);
    }

    public Histogram getMessagingNodeResponseTimeMetric(String responder, String peer) {
        Metrics.MetricLabel<Histogram> label = new Metrics.MetricLabel<>("messaging_node_response_time_"
                + responder + "%%" + peer);
        return metrics.getMetric(label);
    }

    /**
     * Runs the metric set's histogram pass at once and then every TIMER_TASK_PERIOD_SECS seconds
     * on one thread; the constructor already calls this.
     */
    public void scheduleTasks() {
        taskExecutor = Executors.newSingleThreadScheduledExecutor();
        taskExecutor.scheduleAtFixedRate(metrics::runHistograms, 0L, TIMER_TASK_PERIOD_SECS, TimeUnit.SECONDS);
    }

    public MetricRegistry getRegistry() {
        return registry;
    }

    public MetricsDatabase getDatabase() {
        return this.database;
    }

    /**
     * shutdownNow interrupts a running histogram pass and drops pending ones.
     */
    public void releaseResources() {
        if (taskExecutor != null) {
            taskExecutor.shutdownNow();
        }
    }
}
