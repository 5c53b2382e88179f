// Part of the stand-in for the Messaging Server library (also used by the CAMS stand-in): admits a
// request only with an RS256 JWT, signed by the host server's key, in the Current-JWT cookie or an
// Authorization Bearer header; the token's subject becomes the request's user principal.
package com.digitalbarriers.ms.api;

import java.security.Principal;
import java.security.PublicKey;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

@Priority(Priorities.AUTHENTICATION)
public class JWTAuthFilter implements ContainerRequestFilter {

    public static final String CLAIMS_PROPERTY = "jwt_claims";

    private final JwtConsumer consumer;

    public JWTAuthFilter(PublicKey key) {
        consumer = new JwtConsumerBuilder()
                .setVerificationKey(key)
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256)
                .setRequireSubject()
                .setAllowedClockSkewInSeconds(60)
                .setSkipDefaultAudienceValidation()
                .build();
    }

    @Override
    public void filter(ContainerRequestContext request) {
        String token = null;
        Cookie cookie = request.getCookies().get("Current-JWT");
        if (cookie != null) {
            token = cookie.getValue();
        } else {
            String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
            if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
                token = header.substring(7).trim();
            }
        }
        JwtClaims claims;
        String subject;
        try {
            claims = consumer.processToClaims(token);
            subject = claims.getSubject();
        } catch (Exception e) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            return;
        }
        request.setProperty(CLAIMS_PROPERTY, claims);
        boolean secure = request.getSecurityContext().isSecure();
        Principal principal = () -> subject;
        request.setSecurityContext(new SecurityContext() {
            public Principal getUserPrincipal() {
                return principal;
            }

            public boolean isUserInRole(String role) {
                return false;
            }

            public boolean isSecure() {
                return secure;
            }

            public String getAuthenticationScheme() {
                return "JWT";
            }
        });
    }
}
