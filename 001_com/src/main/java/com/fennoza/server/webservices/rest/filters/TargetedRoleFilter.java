/*
 * Request filter at authorization priority that, when the path carries a non-empty roleName, looks
 * the role up through the AccessControlProvider and stores it on the injected TargetedRole. An
 * unknown role ends the request with NOT_FOUND "role_not_found", and an AccessControlException
 * becomes a RestErrorException carrying that exception's own status and reason.
 */
package com.fennoza.server.webservices.rest.filters;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.server.security.rule_based_access_control.AccessControlException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.rest.request.TargetedRole;

import javax.annotation.Priority;
import javax.inject.Provider;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.server.ExtendedUriInfo;

@Priority(Priorities.AUTHORIZATION)
public class TargetedRoleFilter implements ContainerRequestFilter {

    @Context
    private Provider<AccessControlProvider> provider;

    @Context
    private ExtendedUriInfo extendedUrlInfo;

    @Context
    private TargetedRole targetedRole;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        final MultivaluedMap<String, String> map = extendedUrlInfo.getPathParameters();
        final String roleName = map.getFirst("roleName");
        // Requests without a roleName parameter pass through with TargetedRole left unset.
        if (!StringUtils.isEmpty(roleName)) {
            try {
                targetedRole.setRole(provider.get().getRole(roleName)
                        .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "role_not_found")));
            } catch (AccessControlException e) {
                throw RestErrorException.build(e.status, e.reason);
            }
        }
    }
}
