/*
 * A consumer that may throw a chosen Throwable type, with chaining.
 */
package com.fennoza.utils.function;

import java.util.Objects;

@FunctionalInterface
public interface ErrorOrConsumer<T, X extends Throwable>
{
    void accept(T t) throws X;
    
    default ErrorOrConsumer<T, X> andThen(ErrorOrConsumer<? super T, X> after) throws X {
        Objects.requireNonNull(after);
        // Runs this consumer and then after on the same input; if the first one throws, after is
        // not run.
        return t -> {
        	accept(t);
        	after.accept(t); 
        };
    }
}
