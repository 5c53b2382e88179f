/*
 * Policy manager exception for storage failures; it can wrap a lower-level cause, carry only a
 * message, or both.
 */
package com.fennoza.server.configuration.policy.exception;

public class PolicyManagerStorageException extends PolicyManagerException {
    public PolicyManagerStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public PolicyManagerStorageException(String message) {
        super(message);
    }

    public PolicyManagerStorageException(Throwable cause) {
        super(cause);
    }

}
