/*
 * Provides one POST endpoint, /disable-basic, which requires EDIT_SERVER_SETTINGS on the system
 * target and delegates to AuthenticationSchemeService.disableBasicAuth. The class has no
 * class-level @Path, so it is not a root resource by annotation. It is reached only where another
 * resource or registration maps it.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.AuthenticationSchemeService;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.glassfish.jersey.process.internal.RequestScoped;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.io.UnsupportedEncodingException;

/**
 * Endpoints for changing the server's authentication schemes.
 */
@RequestScoped
public class SecurityResource {

    private final AuthenticationSchemeService authenticationSchemeService;

    public SecurityResource(
            @Context AuthenticationSchemeService authenticationSchemeService
    ) {
        this.authenticationSchemeService = authenticationSchemeService;
    }


    @RequiresPermission(value = PermissionType.EDIT_SERVER_SETTINGS, targetType = TargetType.SYSTEM)
    @POST
    @Path("/disable-basic")
    public void disableBasicAuthentication() throws GeneralSecurityException, SQLException, UnsupportedEncodingException {
        this.authenticationSchemeService.disableBasicAuth();
    }

}
