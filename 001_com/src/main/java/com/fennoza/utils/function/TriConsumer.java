/*
 * Three-argument counterpart of BiConsumer: accept takes three values and returns nothing.
 */
package com.fennoza.utils.function;

/**
 * A consumer of three arguments.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
