package com.fennoza.server.security.rule_based_access_control;

import java.util.Collection;

import javax.ws.rs.core.Response;

/**
 * Exception for access control failures
 */
public class AccessControlException extends Exception {

    /**
     * Status to be returned by servlet.
     */
    public Response.StatusType status;

    /**
     * Reason for status code
     */
    public String reason;

    /**
     * Errors received from request
     */
    public Collection<String> errors;

    public AccessControlException() {
        super();
    }

    public AccessControlException(String message) {
        super(message);
    }

    /**
     * These constructors set only the public fields. The inherited message stays null, so callers
     * should read reason, status and errors instead. Any field not passed here is null.
     */
    public AccessControlException(String reason, Response.StatusType status) {
        this.reason = reason;
        this.status = status;
    }

    public AccessControlException(String reason, Collection<String> errors, Response.StatusType status) {
        this.reason = reason;
        this.status = status;
        this.errors = errors;
    }
}
