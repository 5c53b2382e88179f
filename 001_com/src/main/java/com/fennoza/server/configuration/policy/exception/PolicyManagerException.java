/*
 * Checked base exception for policy manager failures; its subtypes let callers catch one specific
 * case or all of them through this type.
 */
package com.fennoza.server.configuration.policy.exception;

public class PolicyManagerException extends Exception {
    public PolicyManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public PolicyManagerException(String message) {
        super(message);
    }

    public PolicyManagerException(Throwable cause) {
        super(cause);
    }

}
