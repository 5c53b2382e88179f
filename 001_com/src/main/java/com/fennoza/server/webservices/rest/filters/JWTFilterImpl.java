package com.fennoza.server.webservices.rest.filters;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.WebAPISessionManager;

import java.security.Principal;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jose4j.jwt.JwtClaims;

@PreMatching
@Priority(1001)
public class JWTFilterImpl implements ContainerRequestFilter {

    private WebAPISessionManager sessionManager;

    public JWTFilterImpl(@Context WebAPISessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void filter(ContainerRequestContext request) {

        Principal principal = request.getSecurityContext().getUserPrincipal();

        // instanceof is false for null, so a missing principal is rejected here too.
        if(principal instanceof RBACPrincipal == false) {
            throw RestErrorException.build(Response.Status.UNAUTHORIZED, "not_authenticated");
        }

        JwtClaims claims = (JwtClaims) request.getProperty("jwt_claims");


        // The SYSTEM principal and a principal from an OAuth user token (OauthFilter validates it and
        // re-runs its login on every request) skip the session check. Any other principal needs JWT
        // claims and a session that sessionManager accepts.
        if(!RBACPrincipal.SYSTEM.equals(principal) && request.getProperty("oauth_claims") == null && (claims == null || !sessionManager.checkJWTSession(claims, (RBACPrincipal) principal))) {
            throw RestErrorException.build(Response.Status.UNAUTHORIZED, "session_invalid");
        }
    }



}
