/*
 * Each provide call asks the supplier again, so whether instances are shared depends on the
 * supplier and on the scope the factory is bound in.
 */
package com.fennoza.server.web;

import org.glassfish.hk2.api.Factory;

import java.util.function.Supplier;

/**
 * HK2 factory that provides whatever the supplier gives; nothing is disposed.
 */
public class SupplierFactory<T> implements Factory<T>
{
    private final Supplier<T> supplier;

    public SupplierFactory(Supplier<T> supplier)
    {
        this.supplier = supplier;
    }

    @Override
    public T provide()
    {
        return supplier.get();
    }

    @Override
    public void dispose(T instance)
    {
    }
}
