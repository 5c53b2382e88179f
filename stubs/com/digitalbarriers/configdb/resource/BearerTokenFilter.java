// Part of the stand-in for the maker's ConfigDb library (com.digitalbarriers.configdb): admits only requests
// carrying "Authorization: Bearer <JWT>" signed with the server's RS256 key and not expired. The token's subject
// is kept as the request property "configdb.principal".
package com.digitalbarriers.configdb.resource;

import java.security.interfaces.RSAPublicKey;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.json.JSONObject;

public class BearerTokenFilter implements ContainerRequestFilter {

    static final String PRINCIPAL_PROPERTY = "configdb.principal";

    private final JwtConsumer consumer;

    public BearerTokenFilter(RSAPublicKey key) {
        this.consumer = new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(30)
                .setSkipDefaultAudienceValidation()
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256)
                .setVerificationKey(key)
                .build();
    }

    @Override
    public void filter(ContainerRequestContext request) {
        String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            try {
                JwtClaims claims = consumer.processToClaims(header.substring(7).trim());
                request.setProperty(PRINCIPAL_PROPERTY, claims.getSubject());
                return;
            } catch (InvalidJwtException | MalformedClaimException e) {
                // rejected below
            }
        }
        request.abortWith(Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new JSONObject().put("status", 401).put("reason", "not_authenticated").toString()).build());
    }
}
