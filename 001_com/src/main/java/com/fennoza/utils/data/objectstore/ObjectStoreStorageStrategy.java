/*
 * Retention policy typed to one kind of store, so a strategy can use that store's own methods.
 */
package com.fennoza.utils.data.objectstore;

/**
 * A retention policy run periodically against a store, removing objects it no longer allows.
 *
 * @param <T> the kind of store it works on
 */
public interface ObjectStoreStorageStrategy<T extends ObjectStore> {
    void doMonitor(T store);
}
