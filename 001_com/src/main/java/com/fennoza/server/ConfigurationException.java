/*
 * Unchecked exception for configuration failures that carries a message, a cause or both; its
 * constructors only pass their arguments to RuntimeException and add no state.
 */
package com.fennoza.server;

/**
 * Raised when the server cannot be configured from the given settings (wizard, deploy.ini, join
 * or pair, Postgres set-up). Unchecked, so it also leaves code with no throws clause.
 */
public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
