/*
 * A gauge whose readings come from a supplier that can be swapped: it starts by returning a fixed
 * default, and setSupplier changes the source of every later reading.
 */
package com.fennoza.server.metrics.gauges;

import com.codahale.metrics.Gauge;

import java.util.function.Supplier;

public class SupplierGauge<T> implements Gauge<T> {
    private Supplier<T> supplier;

    public SupplierGauge(T defaultValue){
        this.supplier = () -> defaultValue;
    }

    @Override
    public T getValue() {
        return supplier.get();
    }

    public void setSupplier(Supplier<T> supplier){
        this.supplier = supplier;
    }
}
