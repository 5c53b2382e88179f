/*
 * A histogram that samples itself, so it can be run as a Runnable task. Each run() call takes one
 * long from the sampler and records it. Until setSampler is called, every recorded sample is 0.
 */
package com.fennoza.server.metrics.histograms;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Reservoir;

import java.util.function.Supplier;

public class RunnableHistogram extends Histogram implements Runnable {

    private Supplier<Long> sampler;

    public RunnableHistogram(Reservoir reservoir) {
        super(reservoir);
        this.sampler = () -> 0L;
    }

    public void setSampler(Supplier<Long> sampler) {
        this.sampler = sampler;
    }

    @Override
    public void run() {
        // value to sample from the function
        long value = sampler.get();
        // sampled value submitted to the histogram
        this.update(value);
    }
}
