/*
 * The value-returning counterpart of RunnableWithException: wrap returns the supplier's result or
 * rethrows any Throwable inside a new RuntimeException, and unwrap turns such a wrapper back into
 * its cause.
 */
package com.fennoza.utils.function;

import java.util.function.Supplier;

@FunctionalInterface
public interface SupplierWithException<T, E extends Throwable>  {

    T get() throws E;

    static <T, E extends Throwable> T wrap(SupplierWithException<T, E> supplier) {
        try {
            return supplier.get();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike RunnableWithException.unwrap, this catches every Throwable, Errors included, and
     * replaces any throwable that has a cause with that cause.
     */
    static <T, E extends Throwable> T unwrap(Supplier<T> supplier) throws E {
        try {
            return supplier.get();
        } catch (Throwable e) {
            if(e.getCause() != null) {
                try {
                    E cause = (E) e.getCause();

                    throw cause;

                } catch(ClassCastException ignore) {
                }
            }

            // A throwable without a cause is rethrown as it is.
            throw (E) e;
        }
    }
}
