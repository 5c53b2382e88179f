/*
 * Adapts a throwing consumer to java.util.function.Consumer: wrap turns whatever accept throws
 * into a RuntimeException through RunnableWithException.wrap, and unwrap runs the call and
 * rethrows the wrapped cause.
 */
package com.fennoza.utils.function;

import java.util.function.Consumer;

public interface ConsumerWithException<T, E extends Throwable> {
    void accept(T t) throws E;

    static <T, E extends Throwable> Consumer<T> wrap(final  ConsumerWithException<T, E> consumerWithException) {
        return i -> RunnableWithException.wrap(() -> consumerWithException.accept(i));
    }

    static <E extends Throwable> void unwrap(final Runnable consumerInvocation) throws E {
        RunnableWithException.unwrap(consumerInvocation);
    }
}
