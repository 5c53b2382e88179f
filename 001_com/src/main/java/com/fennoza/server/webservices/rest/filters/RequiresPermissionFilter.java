/*
 * A request filter that returns 403 for any call whose method's RequiresPermission annotation is
 * not met. It looks up the target principal for the annotation's target type through
 * TargetedPrincipals and asks the SYSTEM-named AccessControlProvider for the caller's permissions
 * on it. It records those permissions on the RBACSecurityContext and requires every permission the
 * annotation lists. Each refusal is logged and written to the audit log before the request is
 * aborted.
 */
package com.fennoza.server.webservices.rest.filters;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.util.RBACSecurityContext;
import com.fennoza.utils.logger.AuditLog;

import java.security.Principal;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.server.ExtendedUriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter checks the permission requirement of a specific method before passing the request on to the handler
 *
 */
public class RequiresPermissionFilter implements ContainerRequestFilter {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private final ExtendedUriInfo extendedUrlInfo;
	private final Provider<AccessControlProvider> acpProvider;

	private final TargetedPrincipals targets;

	/**
	 * Wrapped in Optional when the audit metadata is built, so a null servlet request is tolerated
	 * there.
	 */
	@Context private HttpServletRequest httpServletRequest;

	@Inject
	public RequiresPermissionFilter(@Named("SYSTEM") Provider<AccessControlProvider> acpProvider, ExtendedUriInfo extendedUrlInfo, TargetedPrincipals targets) {
		this.acpProvider = acpProvider;
		this.extendedUrlInfo = extendedUrlInfo;
		this.targets = targets;
	}



	@Override
	public void filter(ContainerRequestContext request) {
		SecurityContext context = request.getSecurityContext();
		Principal principal = context.getUserPrincipal();
		// The annotation is read from the handling method matched for this request, so it is only
		// available once resource matching has run.
		RequiresPermission requiresAnnotation = extendedUrlInfo.getMatchedResourceMethod().getInvocable().getHandlingMethod().getAnnotation(RequiresPermission.class);

		// A caller with no principal, or with a non-RBAC principal, is refused even when the
		// method has no annotation.
		if(principal == null || ! (principal instanceof RBACPrincipal)) {
			abort(request, principal, null, null);
		} else {

			// With no annotation, an RBAC caller passes without any permission check.
			if(requiresAnnotation != null) {


				RBACPrincipal targetPrincipal = targets.get(requiresAnnotation.targetType());

				// A target that cannot be resolved is also refused with 403, and the audit entry
				// lists no requested permissions.
				if(targetPrincipal == null) {
					abort(request, principal, null, null);
					return;
				}

				// The context must be an RBACSecurityContext, as set by the JWT or OAuth context
				// filters, or the cast throws; the permission set is stored even when the check
				// below then fails.
				Set<Permission.PermissionType> permissions = acpProvider.get().getPermissions((RBACPrincipal) principal, targetPrincipal);
				((RBACSecurityContext) context).setAllowed(targetPrincipal, permissions);

				// Example: requiring {A, B} while the caller holds only {A} is refused. An empty
				// annotation value always passes.
				boolean allowed = permissions.containsAll(Arrays.asList(requiresAnnotation.value()));

				if(!allowed)  {
					abort(request, principal, targetPrincipal, requiresAnnotation.value());
				}


			}

		}

	}

	/**
	 * Uses "UNKNOWN" for a missing user or target in the audit entry, and an empty tag array when
	 * no permissions were requested.
	 */
	private void abort(ContainerRequestContext context, Principal user, Principal target, Permission.PermissionType[] requested) {
		String userPrincipalString = user != null ? user.getName() : "UNKNOWN";
		String targetPrincipalString = target != null ? target.getName() : "UNKNOWN";
		String[] requestText = requested == null ? new String[0] : Stream.of(requested).map( r -> r.getTag()).toArray(String[]::new);

		// Unlike the audit entry, this log line shows a literal null for a missing user.
		logger.error(String.format("User %s tried to access url %s but doesn't have the necessary permissions",
				user != null ? user.getName() : null,
				extendedUrlInfo.getPath()));

		AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(userPrincipalString, new String[]{targetPrincipalString}, requestText, new RestAPIRequestMetaData(Optional.ofNullable(httpServletRequest))));

		// abortWith stops the request before the resource method runs, and the 403 response has no
		// body.
		context.abortWith(Response.status(Response.Status.FORBIDDEN).build());
	}
}
