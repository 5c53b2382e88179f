/*
 * Streams stored objects by id, with conditional-request handling and an owner-based permission
 * check. The id itself is the entity tag, and preconditions are evaluated first, so a conditional
 * hit returns before the store is read or permissions are checked. Otherwise the object is loaded
 * and its owner resolved to a principal. The caller must hold VIEW_ARCHIVE_CONTENT over that
 * owner. The body is then sent raw or base64-encoded.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.data.objectstore.ObjectStoreBadIDException;
import com.fennoza.utils.data.objectstore.ObjectStoreException;
import com.fennoza.utils.data.objectstore.ObjectStoreResult;

import java.util.Collections;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.codec.binary.Base64InputStream;

/**
 * Object store related endpoints
 */
@Path("/")
public class ObjectStoreResource
{
    private ObjectStore objectStore;
    private PrincipalManagementProvider principalManagementProvider;
    private AccessControlProvider accessControlProvider;

    public ObjectStoreResource(@Context ObjectStore objectStore, @Context PrincipalManagementProvider principalManagementProvider, @Context AccessControlProvider accessControlProvider)
    {
        this.objectStore = objectStore;
        this.principalManagementProvider = principalManagementProvider;
        this.accessControlProvider = accessControlProvider;
    }

    @GET
    @Path("/{id}")
    public Response get(@PathParam("id") String id, @QueryParam("base64") @DefaultValue("false") boolean base64, @Context SecurityContext securityContext, @Context Request request)
    {
        // The tag is derived only from the id, never from the content, so a client whose
        // If-None-Match equals the id gets a 304.
        EntityTag tag = new EntityTag(id);

        try {
            Response.ResponseBuilder res = request.evaluatePreconditions(tag);

            // A non-null builder means the preconditions already decided the response (for example
            // 304 or 412), which skips the lookup and the access check. Any exception during
            // evaluation becomes 400 etag_failed.
            if (res != null) {
                return res.build();
            }
        } catch (Exception exc) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "etag_failed", exc);
        }

        try {
            ObjectStoreResult result = objectStore.getObject(id);

            if (result == null) {
                throw RestErrorException.build(Response.Status.NOT_FOUND, "not_found");
            }

            // An owner id with no known principal becomes null, which leads to 403 below rather
            // than 404.
            RBACPrincipal owner = this.principalManagementProvider.getPrincipal(result.getOwner()).orElse(null);
            RBACPrincipal target = (RBACPrincipal) securityContext.getUserPrincipal();

            // Access is refused in three cases: the owner is unresolved, there is no authenticated
            // principal, or the caller lacks VIEW_ARCHIVE_CONTENT over the owner.
            if (owner == null || target == null || !this.accessControlProvider.hasAllPermissions(target, owner, Permission.PermissionType.VIEW_ARCHIVE_CONTENT)) {
                throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_required", Collections.singleton("VIEW_ARCHIVE_CONTENT"));
            }

            if (base64) {
                // The true flag puts the stream in encoding mode. The response is labelled
                // application/base64, and the stored MIME type moves to the Original-Content-Type
                // header.
                Base64InputStream encoded = new Base64InputStream(result.getData(), true);
                return Response.ok(encoded, "application/base64").header("Original-Content-Type", result.getMimeType()).tag(tag).build();
            }

            return Response.ok(result.getData(), result.getMimeType()).tag(tag).build();
        } catch (ObjectStoreBadIDException exc) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id");
        } catch (ObjectStoreException exc) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", exc);
        }
    }
}
