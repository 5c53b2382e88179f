/*
 * Lists the names of every PermissionType constant that the isHiddenCheck predicate does not
 * match, in declaration order.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Get the list of non-hidden permissions
 */
@RequestScoped
@Path("/permissions")
public class PermissionResource
{
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> get()
    {
        // These are enum constant names from Enum::name, not the getTag strings that
        // PermissionCheckResource returns and accepts.
        return Arrays.stream(Permission.PermissionType.values()).filter(Permission.PermissionType.isHiddenCheck().negate()).map(Enum::name).collect(Collectors.toList());
    }
}
