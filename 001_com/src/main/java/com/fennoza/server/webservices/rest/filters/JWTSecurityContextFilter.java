package com.fennoza.server.webservices.rest.filters;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.util.RBACSecurityContext;

import java.util.Optional;

import javax.annotation.Priority;
import javax.inject.Provider;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

/**
 * <br><b>INTERNAL</b><br>
 * This filter will convert the security context written by the jwt authentication filter to have more information
 * in the form of an RBACSecurityContext.
 *
 */
@PreMatching
@Priority(1000)
public class JWTSecurityContextFilter implements ContainerRequestFilter {

    private final Provider<PrincipalManagementProvider> principalManagementProvider;

    public JWTSecurityContextFilter(@Context Provider<PrincipalManagementProvider> principalManagementProvider) {
        this.principalManagementProvider = principalManagementProvider;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        JwtClaims claims = (JwtClaims) request.getProperty("jwt_claims");
        // Without JWT claims the security context is left unchanged, and later filters decide the
        // outcome.
        if(claims== null) return;

        try {
            // The provider is resolved per request. An unknown subject leaves the original context
            // in place.
            Optional<RBACPrincipal> principal = principalManagementProvider.get().getPrincipal(claims.getSubject());

            principal
                //If the claims do not contain a valid principal name, then don't change the security context
                .ifPresent(p -> {

                    SecurityContext context = request.getSecurityContext();
                    // The original context is handed to the new one, and later filters see only
                    // the RBACSecurityContext.
                    SecurityContext newContext = new RBACSecurityContext(p,context);
                    request.setSecurityContext(newContext);

                    //Save the identity of requester in Request context
                    request.setProperty(RequestContextProperties.CONTEXT_OWNER_PRINCIPAL, p);
                });
        } catch (MalformedClaimException e) {
            // A malformed subject claim becomes a 500 rather than a 401.
            throw new InternalServerErrorException(e);
        }

    }
}
