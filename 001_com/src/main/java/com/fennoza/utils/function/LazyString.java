/*
 * Defers producing a string until toString is called, and runs the supplier again on every call.
 */
package com.fennoza.utils.function;

import com.fennoza.utils.logger.Slf4jLoggerManager;

public class LazyString {
    public StringSupplier stringSupplier;

    public LazyString(StringSupplier stringSupplier) {
        this.stringSupplier = stringSupplier;
    }

    public String toString() {
        // An Exception from the supplier does not escape toString: it is logged as a warning on
        // the system logger and an empty string is returned.
        try {
            return this.stringSupplier.get();
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown evaluating string.", e);
            return "";
        }
    }

    @FunctionalInterface
    public interface StringSupplier {
        String get() throws Exception;
    }
}
