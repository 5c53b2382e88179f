/*
 * Small stream adaptors; neither filters anything until the stream is consumed.
 */
package com.fennoza.utils;

import com.fennoza.utils.function.PredicateWithException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Stream operations.
 */
public class StreamHelper
{
    /**
     * Like {@link Stream#filter}, for a predicate that may throw. The stream is lazy, so an
     * exception from the predicate comes out, wrapped in a RuntimeException, when the stream is
     * consumed.
     */
    public static <T, E extends Throwable> Stream<T> filterWithException(Stream<T> stream,
        PredicateWithException<? super T, E> predicate)
    {
        return stream.filter(PredicateWithException.wrapper(predicate::test));
    }

    /**
     * A stateful filter that lets through only the first element for each key.
     */
    public static <T> Predicate<T> distinctBy(Function<? super T, ?> key)
    {
        // Each call makes a new set, so each stream needs its own predicate, because reusing one
        // carries over the keys already seen. In a parallel stream, the element kept for a key is
        // whichever reaches the set first, and a null key throws.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(key.apply(t));
    }
}
