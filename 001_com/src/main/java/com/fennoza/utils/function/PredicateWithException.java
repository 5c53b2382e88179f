/*
 * A predicate that may throw E; wrapper adapts it to java.util.function.Predicate.
 */
package com.fennoza.utils.function;

import java.util.function.Predicate;

@FunctionalInterface
public interface PredicateWithException<T,E extends Throwable> {
    boolean test(T var) throws E;


    static <T, E extends Throwable> Predicate<T> wrapper(PredicateWithException<T, E> predicate) {
        // Any throwable from test reaches the caller wrapped in a RuntimeException by
        // SupplierWithException.wrap.
        return i -> SupplierWithException.wrap(() -> predicate.test(i));
    }

}
