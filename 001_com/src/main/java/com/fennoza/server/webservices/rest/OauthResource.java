/*
 * Issues and introspects OAuth tokens, and publishes the signing key set. Each of the two main
 * operations accepts multipart, URL-encoded or JSON bodies. The multipart and URL-encoded variants
 * only build a request object and hand it to the JSON overload, so validation lives in one place.
 * For a token request, the grant type picks a branch. Each branch checks that its fields are
 * present, verifies the client through checkClient, and delegates to an OauthService flow.
 * OauthFailedException from the service is reported as 403 with the exception message as the error
 * code.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.model.OauthAccessRequest;
import com.fennoza.server.webservices.rest.model.OauthAccessResponse;
import com.fennoza.server.webservices.rest.model.OauthIntrospectionRequest;
import com.fennoza.server.webservices.rest.model.OauthTokenIntrospectionResponse;
import com.fennoza.server.webservices.rest.service.ExternalApplicationService;
import com.fennoza.server.webservices.rest.service.OauthFailedException;
import com.fennoza.server.webservices.rest.service.OauthService;

import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jose4j.lang.JoseException;
import org.json.JSONObject;

/**
 * Resource for the OAuth flows
 */
public class OauthResource
{
    /**
     * Performs the grant flows, the token introspection and the key set lookup; the token and
     * introspect overloads that do the work reach it, as does getWebKeySet.
     */
    private OauthService oauthService;
    /**
     * Verifies client credentials, both through checkClient for grants and directly in the JSON
     * introspect overload.
     */
    private ExternalApplicationService appService;

    public OauthResource(@Context OauthService oauthService, @Context ExternalApplicationService appService)
    {
        this.oauthService = oauthService;
        this.appService = appService;
    }

    /**
     * Multipart variant: each form part maps to one constructor argument, and Jersey converts
     * totp_v1_code to an Integer before this method runs.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @NoJWTAuth
    public OauthAccessResponse token(
        @FormDataParam("grant_type") String grantType,
        @FormDataParam("client_id") String clientId,
        @FormDataParam("client_secret") String clientSecret,
        @FormDataParam("scope") String scope,
        @FormDataParam("refresh_token") String refreshToken,
        @FormDataParam("username") String username,
        @FormDataParam("password") String password,
        @FormDataParam("totp_v1_code") Integer totpV1Code,
        @FormDataParam("emergency_code") String emergencyCode)
    {
        return token(new OauthAccessRequest(grantType, clientId, clientSecret, scope, refreshToken, username, password, totpV1Code, emergencyCode));
    }

    /**
     * URL-encoded variant: getFirst keeps only the first value of a repeated key. An absent
     * totp_v1_code becomes null, "123456" becomes 123456, and a non-numeric value makes parseInt
     * throw NumberFormatException before any grant checks run.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @NoJWTAuth
    public OauthAccessResponse tokenForm(MultivaluedMap params)
    {
        String totpV1CodeStr = (String) params.getFirst("totp_v1_code");
        return token(new OauthAccessRequest((String) params.getFirst("grant_type"), (String) params.getFirst("client_id"), (String) params.getFirst("client_secret"), (String) params.getFirst("scope"), (String) params.getFirst("refresh_token"), (String) params.getFirst("username"), (String) params.getFirst("password"), totpV1CodeStr == null ? null : Integer.valueOf(Integer.parseInt(totpV1CodeStr)), (String) params.getFirst("emergency_code")));
    }

    /**
     * Central dispatcher for all token requests; the other two token methods end here.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @NoJWTAuth
    public OauthAccessResponse token(OauthAccessRequest params)
    {
        // isBlank covers null, "" and whitespace, and the check must precede the switch because
        // switching on a null String throws NullPointerException.
        if (StringUtils.isBlank(params.getGrantType())) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_grant_type");
        }

        try {
            switch (params.getGrantType()) {
                case "password":
                    // The client is checked before the user fields, so an unverified client gets
                    // 403 client_auth_failed even when the username is missing. The password is
                    // only null-checked, so an empty password still reaches the service, unlike
                    // the username, which must be non-blank.
                    if (StringUtils.isBlank(params.getClientId())) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_client_id");
                    }

                    checkClient(params.getClientId(), params.getClientSecret(), params.getGrantType(), params.getScope());

                    if (StringUtils.isBlank(params.getUsername()) || params.getPassword() == null) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_username_or_password");
                    }

                    return oauthService.passwordFlow(params.getUsername(), params.getPassword(), params.getClientId(), params.getScope());

                // The same order applies: client id presence, then client verification, then the
                // refresh token.
                case "refresh_token":
                    if (StringUtils.isBlank(params.getClientId())) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_client_id");
                    }

                    checkClient(params.getClientId(), params.getClientSecret(), params.getGrantType(), params.getScope());

                    if (StringUtils.isBlank(params.getRefreshToken())) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_refresh_token");
                    }

                    return oauthService.refreshFlow(params.getRefreshToken(), params.getClientId(), params.getScope());

                // Multi-factor grant named by its URI: the username, password and TOTP code are
                // all required, and a missing one gives the same shared error key.
                case "http://edgevis.io/oauth/grant-type/mfa-totp-v1":
                    if (StringUtils.isBlank(params.getClientId())) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_client_id");
                    }

                    checkClient(params.getClientId(), params.getClientSecret(), params.getGrantType(), params.getScope());

                    if (StringUtils.isBlank(params.getUsername()) || params.getPassword() == null || params.getTotpV1Code() == null) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_username_password_or_code");
                    }

                    return oauthService.totpV1Flow(params.getUsername(), params.getPassword(), params.getTotpV1Code(), params.getClientId(), params.getScope());

                // Emergency variant of the multi-factor grant: the emergency code is only
                // null-checked, so an empty string is passed on to the service.
                case "http://edgevis.io/oauth/grant-type/mfa-totp-v1-emergency":
                    if (StringUtils.isBlank(params.getClientId())) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_client_id");
                    }

                    checkClient(params.getClientId(), params.getClientSecret(), params.getGrantType(), params.getScope());

                    if (StringUtils.isBlank(params.getUsername()) || params.getPassword() == null || params.getEmergencyCode() == null) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_username_password_or_code");
                    }

                    return oauthService.totpV1EmergencyFlow(params.getUsername(), params.getPassword(), params.getEmergencyCode(), params.getClientId(), params.getScope());

                // This grant requires a non-blank secret up front, so checkClient always takes its
                // secret-verifying branch here, whereas the other grants may omit the secret.
                case "client_credentials":
                    if (StringUtils.isBlank(params.getClientId()) || StringUtils.isBlank(params.getClientSecret())) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_client_id_or_client_secret");
                    }

                    checkClient(params.getClientId(), params.getClientSecret(), params.getGrantType(), params.getScope());

                    return oauthService.clientFlow(params.getClientId(), params.getScope());

                // Any other grant is rejected with its value as detail; for example
                // "authorization_code" gives unsupported_grant_type with ["authorization_code"].
                default:
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "unsupported_grant_type", Collections.singletonList(params.getGrantType()));
            }
        } catch (OauthFailedException exc) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, exc.getMessage());
        }
    }

    /**
     * Multipart introspection: it only wraps the parts and delegates to the JSON overload.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/introspect")
    @NoJWTAuth
    public OauthTokenIntrospectionResponse introspect(
        @FormDataParam("client_id") String clientId,
        @FormDataParam("client_secret") String clientSecret,
        @FormDataParam("token") String token,
        @FormDataParam("token_type_hint") String tokenTypeHint
    )
    {
        return introspect(new OauthIntrospectionRequest(clientId, clientSecret, token, tokenTypeHint));
    }

    /**
     * URL-encoded introspection: the first value of each key is used, then it delegates to the
     * JSON overload.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/introspect")
    @NoJWTAuth
    public OauthTokenIntrospectionResponse introspect(MultivaluedMap params)
    {
        return introspect(new OauthIntrospectionRequest((String) params.getFirst("client_id"), (String) params.getFirst("client_secret"), (String) params.getFirst("token"), (String) params.getFirst("token_type_hint")));
    }

    /**
     * No blank checks are made here, so null fields go straight to verifyClientCredentials.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @NoJWTAuth
    @Path("/introspect")
    public OauthTokenIntrospectionResponse introspect(OauthIntrospectionRequest params)
    {
        // Failed client credentials return an ordinary response built with false instead of
        // throwing, so this path never produces 403.
        if (!appService.verifyClientCredentials(params.getClientId(), params.getClientSecret())) {
            return new OauthTokenIntrospectionResponse(false);
        }

        try {
            // The introspecting client's id is passed along with the token to the service.
            return oauthService.introspect(params.getToken(), params.getClientId());
        } catch (OauthFailedException exc) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, exc.getMessage());
        }
    }

    /**
     * Serialises the key set with toJson and re-parses it into a JSONObject so the response is
     * written as JSON. A JoseException is reported as 400 with its message.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @NoJWTAuth
    @Path("/webkeyset")
    public JSONObject getWebKeySet()
    {
        try {
            return new JSONObject(oauthService.getWebKeySet().toJson());
        } catch (JoseException exc) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     * Picks the verification by whether a secret was sent. A non-blank secret uses the
     * four-argument check; a null or blank secret uses the three-argument check without one. It
     * throws instead of returning a result, so callers continue only after success.
     */
    private void checkClient(String clientId, String clientSecret, String grantType, String scope)
    {
        boolean verified;

        if (StringUtils.isNotBlank(clientSecret)) {
            verified = appService.verifyClient(clientId, clientSecret, grantType, scope);
        } else {
            verified = appService.verifyClient(clientId, grantType, scope);
        }

        if (!verified) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, "client_auth_failed");
        }
    }
}
