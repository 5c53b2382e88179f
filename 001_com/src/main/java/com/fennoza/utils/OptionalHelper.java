/*
 * Lets code that calls methods throwing checked exceptions keep the Optional style. The exception
 * types are carried in the signature instead of being wrapped.
 */
package com.fennoza.utils;

import com.fennoza.utils.function.ConsumerWithException;
import com.fennoza.utils.function.FunctionWithException;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Optional operations whose functions may throw checked exceptions.
 */
public class OptionalHelper
{
    /**
     * Like {@link Optional#map}, but the exception thrown by the function reaches the caller.
     */
    public static <T, R, E extends Throwable> Optional<R> mapWithException(Optional<T> optional,
        FunctionWithException<? super T, ? extends R, E> function) throws E
    {
        if (!optional.isPresent())
            return Optional.empty();
        // A null result from the function gives an empty Optional, as Optional.map does.
        return Optional.ofNullable(function.apply(optional.get()));
    }

    /**
     * Runs the consumer on the value if there is one, otherwise throws the supplied exception.
     */
    public static <T, E extends Throwable, X extends Throwable> void ifPresentOrThrow(Optional<T> optional,
        ConsumerWithException<? super T, E> consumer, Supplier<? extends X> exceptionSupplier) throws E, X
    {
        // The supplier is called only for an empty Optional, and the consumer runs at most once.
        if (!optional.isPresent())
            throw exceptionSupplier.get();
        consumer.accept(optional.get());
    }
}
