/*
 * Like Function, except that apply may throw the declared exception type E.
 */
package com.fennoza.utils.function;

/**
 * A function that may throw a checked exception.
 */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Throwable> {
    R apply(T t) throws E;
}
