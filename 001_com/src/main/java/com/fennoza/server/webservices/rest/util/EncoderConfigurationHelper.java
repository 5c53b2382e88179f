/*
 * One helper is built per request from the access control provider and the servlet request, and
 * the request is used only to describe the caller in audit records. Resources call assertVisible
 * or validatePermissionsForScope before touching a configuration. They pass any exception they
 * catch to mapToError and throw what it returns. A failed permission check always writes the audit
 * record before the 403 is thrown.
 */
package com.fennoza.server.webservices.rest.util;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoException;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import java.util.Optional;

import static com.fennoza.protocol.security.access_control.rbac.RBACPrincipal.monitorFor;

/**
 * Permission checks and error mapping shared by the encoder configuration resources (PTZ, alarm
 * arming schedules and exception lists). Refusals are written to the audit log with the request.
 */
public class EncoderConfigurationHelper
{
    public static final String PERMISSION_DENIED = "permission_denied";

    private final AccessControlProvider acp;
    private final HttpServletRequest request;

    public EncoderConfigurationHelper(AccessControlProvider acp, HttpServletRequest request)
    {
        this.acp = acp;
        this.request = request;
    }

    /**
     * Throws 403 unless the user holds the permission on the scope.
     */
    public void validatePermissionsForScope(RBACPrincipal user, RBACPrincipal scope, PermissionType permission)
    {
        if (!acp.hasAllPermissions(user, scope, permission))
        {
            logPermissionFailure(user, scope, permission);
            throw RestErrorException.build(Response.Status.FORBIDDEN, PERMISSION_DENIED);
        }
    }

    /**
     * Throws 403 unless the user may monitor the target. The system scope is visible to all.
     */
    public void assertVisible(RBACPrincipal user, RBACPrincipal target)
    {
        // System targets skip the lookup entirely, so no permission check and no audit record
        // happen for them.
        if (target.getType() == PrincipalType.System)
        {
            return;
        }
        // monitorFor gives the monitor permission that matches the target's kind. A kind without
        // one is answered with 400 rather than 403, and it is not audited.
        Optional<PermissionType> monitor = monitorFor(target);
        if (!monitor.isPresent())
        {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_target");
        }
        validatePermissionsForScope(user, target, monitor.get());
    }

    /**
     * Turns an exception from the configuration repository into the REST error to throw.
     */
    public RuntimeException mapToError(Exception e)
    {
        // The exception is returned, not thrown, so callers write throw helper.mapToError(e).
        // Errors that already carry a REST status pass through unchanged.
        if (e instanceof WebApplicationException)
        {
            return (WebApplicationException) e;
        }
        if (e instanceof EncoderConfigurationRepoException)
        {
            EncoderConfigurationRepoException repoException = (EncoderConfigurationRepoException) e;
            // The repository may name an HTTP status. A code such as 404 becomes NOT_FOUND with
            // the repository's message. When there is no status, or the code is one fromStatusCode
            // does not know and answers null for, the result falls back to 500.
            Response.Status status = repoException.getStatus()
                    .map(s -> Response.Status.fromStatusCode(s.getStatusCode()))
                    .orElse(Response.Status.INTERNAL_SERVER_ERROR);
            return RestErrorException.build(status == null ? Response.Status.INTERNAL_SERVER_ERROR : status,
                    repoException.getMessage());
        }
        // Argument errors map to 400 with a fixed code, so the exception text is not sent to the
        // client.
        if (e instanceof IllegalArgumentException)
        {
            return RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_configuration");
        }
        // Only unexpected failures are logged with their stack trace before a generic 500 is
        // returned.
        Slf4jLoggerManager.getSystemLogger().warn("Encoder configuration request failed", e);
        return RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
    }

    private void logPermissionFailure(RBACPrincipal user, RBACPrincipal target, PermissionType permission)
    {
        // The record lists the one target and the one permission refused. Optional.ofNullable lets
        // a helper built without a request still log.
        AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(
                user,
                new RBACPrincipal[]{target},
                new PermissionType[]{permission},
                new RestAPIRequestMetaData(Optional.ofNullable(request))
        ));
    }
}
