/*
 * A checked exception that carries only a message, with no cause.
 */
package com.fennoza.server.configuration.encoder.alarms;

/**
 * Raised when a stored alarm cannot be converted to another alarm form.
 */
public class FormatConverterException extends Exception {
    public FormatConverterException(String message) {
        super(message);
    }
}
