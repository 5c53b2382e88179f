/*
 * Checked exception with a message and an optional cause; its constructors are package-private, so
 * only this package creates it.
 */
package com.fennoza.server.cams;

public class CamsArbiterBadParameterException extends Exception {
    CamsArbiterBadParameterException(String message) {
        super(message);
    }

    CamsArbiterBadParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
