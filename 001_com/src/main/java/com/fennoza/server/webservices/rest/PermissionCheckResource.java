/*
 * Reports what the authenticated caller may do to a target principal. The target comes from a
 * supplier given at construction and is fetched again on each request, and a null target gives
 * 404. Both endpoints ask AccessControlProvider for the caller's permission set over that target.
 * GET returns the held tags, and POST check answers true or false for each tag the client sends.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Endpoints to check permissions on a target principal
 */
@Path("/")
public class PermissionCheckResource
{
    /**
     * Called once per request, so the target is resolved at call time; a null result means the
     * target was not found.
     */
    private final Supplier<RBACPrincipal> targetSupplier;
    /**
     * Filled by field injection rather than by the constructor.
     */
    @Context
    private AccessControlProvider accessControlProvider;
    @Context
    private SecurityContext securityContext;

    public PermissionCheckResource(Supplier<RBACPrincipal> targetSupplier)
    {
        this.targetSupplier = targetSupplier;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> allowed()
    {
        RBACPrincipal target = this.targetSupplier.get();

        if (target == null) {
            throw RestErrorException.build(Response.Status.NOT_FOUND, "target_not_found");
        }

        // The caller principal is cast to RBACPrincipal, and the permission types are converted to
        // their tag strings.
        return this.accessControlProvider.getPermissions((RBACPrincipal) this.securityContext.getUserPrincipal(), target).stream().map(Permission.PermissionType::getTag).collect(Collectors.toSet());
    }

    @POST
    @Path("check")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Boolean> check(List<String> tags)
    {
        RBACPrincipal target = this.targetSupplier.get();

        if (target == null) {
            throw RestErrorException.build(Response.Status.NOT_FOUND, "target_not_found");
        }

        Set<Permission.PermissionType> permission = this.accessControlProvider.getPermissions((RBACPrincipal) this.securityContext.getUserPrincipal(), target);

        // An unknown tag maps to false rather than raising an error. A tag repeated in the list
        // makes Collectors.toMap throw IllegalStateException, since no merge function is given.
        return tags.stream().collect(Collectors.toMap(Function.identity(), tag -> Permission.PermissionType.getByTag(tag).map(permission::contains).orElse(false)));
    }
}
