/*
 * Lets a loop body throw a checked exception that the caller can declare or catch, which
 * Iterable.forEach does not allow.
 */
package com.fennoza.utils;

import com.fennoza.utils.function.ConsumerWithException;

/**
 * Collection operations whose functions may throw checked exceptions.
 */
public class CollectionHelper
{
    /**
     * Like {@link Iterable#forEach}; the first exception stops the loop and reaches the caller.
     */
    public static <T, E extends Throwable> void forEachWithException(Iterable<T> items,
        ConsumerWithException<? super T, E> consumer) throws E
    {
        // Items are visited in the iterable's order. Items handled before a failing one stay
        // handled.
        for (T item : items)
            consumer.accept(item);
    }
}
