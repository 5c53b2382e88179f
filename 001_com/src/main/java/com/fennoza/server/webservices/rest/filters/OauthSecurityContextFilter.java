package com.fennoza.server.webservices.rest.filters;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.util.RBACSecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.SecurityContext;

/**
 * <br><b>INTERNAL</b><br>
 * This filter will convert the security context using the principal from the oauth claims
 * in the form of an RBACSecurityContext.
 *
 */
@PreMatching
@Priority(1000)
public class OauthSecurityContextFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext request) {
        Jws<Claims> claims = (Jws<Claims>) request.getProperty("oauth_claims");
        // No OAuth claims, or no principal inside them, leaves the security context unchanged.
        if(claims == null) return;

        RBACPrincipal principal = claims.getBody().get("principal",RBACPrincipal.class);
        if(principal == null) return;

        SecurityContext context = request.getSecurityContext();

        // Replace the security context
        SecurityContext newContext = new RBACSecurityContext(principal,context);
        // After this, later filters that test for an RBACPrincipal find one in the security
        // context.
        request.setSecurityContext(newContext);

        //Save the identity of requester in Request context
        request.setProperty(RequestContextProperties.CONTEXT_OWNER_PRINCIPAL, principal);

    }
}
