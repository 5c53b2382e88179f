/*
 * Exposes two endpoints for the strong-cryptography mode, both requiring MANAGE_FIPS_MODE on the
 * system target. GET /status returns StrongCryptoService's status as JSON, and POST /enforce calls
 * its enforce method. The service is injected through the constructor.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.StrongCryptoStatus;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.StrongCryptoService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/")
public class SecureCryptoResource {

    private final StrongCryptoService service;

    /**
     * Constructor injection lets the service field be final.
     */
    public SecureCryptoResource(@Context StrongCryptoService service) {
        this.service = service;
    }

    @GET
    @Path("/status")
    @Produces({MediaType.APPLICATION_JSON})
    @RequiresPermission(value = PermissionType.MANAGE_FIPS_MODE, targetType = TargetType.SYSTEM)
    public StrongCryptoStatus get() {
        return this.service.getStatus();
    }

    @POST
    @Path("/enforce")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @RequiresPermission(value = PermissionType.MANAGE_FIPS_MODE, targetType = TargetType.SYSTEM)
    public void post() {
        this.service.enforce();
    }
}
