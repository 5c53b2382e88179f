package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.OauthAccessResponse;
import com.fennoza.server.webservices.rest.model.OauthTokenIntrospectionResponse;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;

/**
 * Each flow returns an OauthAccessResponse. validateAccessToken returns the parsed claims, and
 * introspect returns a descriptive response for a token of either kind.
 */
public interface OauthService {

    /**
     * These grant URIs also appear as literals in ExternalApplicationType's allowed grants. A
     * change to either one must be made in both places, or the grant checks stop matching.
     */
    public static final String TOTP_V1_GRANT_TYPE = "http://edgevis.io/oauth/grant-type/mfa-totp-v1";
    public static final String TOTP_V1_EMERGENCY_GRANT_TYPE = "http://edgevis.io/oauth/grant-type/mfa-totp-v1-emergency";

    /**
     * Service method for the client_credentials oauth2 flow
     *
     * @param clientId     client id for the calling party
     * @param clientSecret secret for the calling party
     * @return OauthAccessResponse payload of the oauth2 access response
     */
    OauthAccessResponse clientFlow(String clientId, String clientSecret) throws OauthFailedException;

    /**
     * Service method for the refresh flow using an existing refresh token
     *
     * @param clientId caller id
     * @param stickyId sticky id from caller
     * @param refreshToken the refresh token potentially from a previous client, password or TOTP flow
     * @return the new access token payload with the response
     */
    OauthAccessResponse refreshFlow(String clientId, String stickyId, String refreshToken) throws OauthFailedException;

    /**
     * Service method for the simple, password oauth2 flow
     *
     * @param clientId     client id for the calling party
     * @param clientSecret secret for the calling party
     * @param username     user id for authorisation
     * @param password     password for authorisation
     * @return OauthAccessResponse payload of the oauth2 access response
     */
    OauthAccessResponse passwordFlow(String clientId, String clientSecret, String username, String password) throws OauthFailedException;

    /**
     * Service method for TOTP version 1 oauth2 flow
     *
     * @param clientId    client id for the calling party
     * @param clientSecret secret for the calling party
     * @param otp         one time password from device configured by user
     * @param username     user id for authorisation
     * @param password     password for authorisation
     * @return OauthAccessResponse payload of the oauth2 access response
     */
    OauthAccessResponse totpV1Flow(String clientId, String clientSecret, Integer otp, String username, String password) throws OauthFailedException;

    /**
     * Emergency variant of totpV1Flow. Here the otp arrives as a String, whereas totpV1Flow takes
     * an Integer, so no numeric conversion happens on this path.
     */
    OauthAccessResponse totpV1EmergencyFlow(String clientId, String clientSecret, String otp, String username, String password) throws OauthFailedException;

    /**
     * Token introspection: the protected resource sends a parameter
     * representing the token along with an optional type hint to aid the
     * authorization server in its response.
     *
     * @param token    the token to introspect
     * @param typeHint hint about the type of the token
     * @return the introspection response
     */
    OauthTokenIntrospectionResponse introspect(String token, String typeHint) throws OauthFailedException;

    /**
     * Validates an access token
     * @param accessToken the access token to validate
     * @return the parsed and verified claims
     */
    Jws<Claims> validateAccessToken(String accessToken) throws OauthTokenValidationFailedException;

    /**
     * Gets the JSON web key set published on the jwks_uri
     * @return the JSON web key set
     */
    JsonWebKeySet getWebKeySet() throws JoseException;
}
