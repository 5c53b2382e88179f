/*
 * Checks that Metrics, registered as a set in a Codahale registry, exposes the same meter objects
 * under string keys. It also checks that its runnable histograms take one sample per run from
 * their sampler.
 */
package com.fennoza.server.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.fennoza.server.metrics.histograms.RunnableHistogram;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class MetricsTest {

    @Test
    public void metersWhatTheListenersMarkUnderTheRegistryKey() {
        Metrics metrics = new Metrics();
        MetricRegistry registry = new MetricRegistry();
        // registerAll adds each metric of the set under its own name.
        registry.registerAll(metrics);

        // A listener holds the meter it was given and marks it on each new connection.
        Meter connections = metrics.getMetric(Metrics.ENCODER_CONNECTION_RATE);
        connections.mark();
        connections.mark();

        // The registry holds the very same object, under the key's string form,
        // encoder_connection_rate.
        assertSame(connections, registry.getMeters().get(String.valueOf(Metrics.ENCODER_CONNECTION_RATE)));
        assertEquals(2, registry.getMeters().get("encoder_connection_rate").getCount());
    }

    @Test
    public void bandwidthHistogramSamplesTheCounterOnEachRun() {
        Metrics metrics = new Metrics();
        AtomicLong bytesRead = new AtomicLong();
        RunnableHistogram histogram = metrics.getMetric(Metrics.MUX_INCOMING_BANDWIDTH);
        // The sampler reads and zeroes the counter and multiplies bytes by 8 to give bits.
        histogram.setSampler(() -> bytesRead.getAndSet(0) * 8);

        bytesRead.addAndGet(1500);
        // The first run samples 1500 × 8 = 12000 and resets the counter, and the second samples 0,
        // which gives the count of 2, the maximum and the minimum asserted below.
        metrics.runHistograms();
        metrics.runHistograms();

        assertEquals(2, histogram.getCount());
        assertEquals(12000, histogram.getSnapshot().getMax());
        assertEquals(0, histogram.getSnapshot().getMin());
    }
}
