/*
 * Policy manager exception for a document that is in use; catching the general policy manager
 * exception also catches this one.
 */
package com.fennoza.server.configuration.policy.exception;

public class PolicyManagerDocumentInUseException extends PolicyManagerException {
    public PolicyManagerDocumentInUseException(String message, Throwable cause) {
        super(message, cause);
    }

    public PolicyManagerDocumentInUseException(String message) {
        super(message);
    }

    public PolicyManagerDocumentInUseException(Throwable cause) {
        super(cause);
    }
}
