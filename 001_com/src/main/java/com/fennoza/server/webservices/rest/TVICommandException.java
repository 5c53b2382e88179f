/*
 * Builds a JAX-RS error whose response is fixed at construction time: the given status, or 400
 * when none is given, with the message as a text/plain body. The runtime therefore returns that
 * response when the exception propagates. The constructors cover each mix of an optional cause and
 * an optional status.
 */
package com.fennoza.server.webservices.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class TVICommandException extends WebApplicationException {
    public TVICommandException(String message) {
        super(message, Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN).build());
    }

    public TVICommandException(String message, Response.Status status) {
        super(message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
    }

    public TVICommandException(String message, Throwable cause) {
        super(message, cause, Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN).build());
    }

    public TVICommandException(String message, Throwable cause, Response.Status status) {
        super(message, cause, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
    }

    public static TVICommandException noResponseFromTvi() {
        // Reports a missing TVI reply as a bad-gateway error status.
        return new TVICommandException("No response from TVI server", Response.Status.BAD_GATEWAY);
    }
}
