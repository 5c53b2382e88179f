/*
 * Unchecked exception with a message and an optional cause; its package-private constructors limit
 * creation to this package.
 */
package com.fennoza.server.cams;

public class CamsArbitterNotFoundException extends RuntimeException {
    CamsArbitterNotFoundException(String message) {
        super(message);
    }

    CamsArbitterNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
