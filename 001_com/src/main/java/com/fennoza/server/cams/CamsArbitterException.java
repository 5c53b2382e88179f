/*
 * Unchecked exception with a message and an optional cause, created only within this package.
 */
package com.fennoza.server.cams;

public class CamsArbitterException extends RuntimeException {
    CamsArbitterException(String message) {
        super(message);
    }

    CamsArbitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
