/*
 * Runs code that may throw E: wrap turns any Throwable into an unchecked RuntimeException, and
 * unwrap reverses this for code run inside such a wrapper.
 */
package com.fennoza.utils.function;

public interface RunnableWithException<E extends Throwable>  {
    void run() throws E;

    static <E extends Throwable> void wrap(RunnableWithException<E> runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    static <E extends Throwable> void unwrap(Runnable runnable) throws E {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            // Only a RuntimeException that has a cause is unwrapped; its cause is thrown in place
            // of the wrapper.
            if(e.getCause() != null) {
                try {
                    E cause = (E) e.getCause();

                    throw cause;

                } catch(ClassCastException ignore) {
                }
            }

            // A RuntimeException without a cause propagates unchanged, and other Throwables are
            // not caught here.
            throw e;
        }
    }
}
