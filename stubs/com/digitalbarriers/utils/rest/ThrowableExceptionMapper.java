// Stand-in for the maker's shared REST library class com.digitalbarriers.utils.rest.ThrowableExceptionMapper:
// JAX-RS responses carried by a WebApplicationException pass through; anything else is logged and answered
// with a 500 JSON error body {status, reason}.
package com.digitalbarriers.utils.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class ThrowableExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger LOG = LoggerFactory.getLogger(ThrowableExceptionMapper.class);

    @Override
    public Response toResponse(Throwable exception) {
        if (exception instanceof WebApplicationException) {
            return ((WebApplicationException) exception).getResponse();
        }
        LOG.warn("Unhandled exception in REST request", exception);
        return RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error").getResponse();
    }
}
