/*
 * Fixes, for each kind of external OAuth client, whether a client secret is needed, which grant
 * types it may use and which scope strings it accepts; callers query these through three final
 * accessors.
 */
package com.fennoza.server.webservices.rest.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public enum ExternalApplicationType {
    //@formatter:off
    WEBUI       (false, new TreeSet<>(Arrays.asList("password", "refresh_token", "http://edgevis.io/oauth/grant-type/mfa-totp-v1", "http://edgevis.io/oauth/grant-type/mfa-totp-v1-emergency")), StringUtils::isBlank),
    /**
     * TMS is limited to the client_credentials grant, while WEBUI is the only type that does not
     * require a secret.
     */
    TMS         (true,  Collections.singleton("client_credentials"),                                                                                                                               StringUtils::isBlank),

    FACEREC     (true,  new TreeSet<>(Arrays.asList("password", "client_credentials", "refresh_token", "http://edgevis.io/oauth/grant-type/mfa-totp-v1", "http://edgevis.io/oauth/grant-type/mfa-totp-v1-emergency")), StringUtils::isBlank),
    EDGEVIS_LOGIN(true,  new TreeSet<>(Arrays.asList("password", "refresh_token", "http://edgevis.io/oauth/grant-type/mfa-totp-v1", "http://edgevis.io/oauth/grant-type/mfa-totp-v1-emergency")), StringUtils::isBlank),
    ;
    //@formatter:on

    private boolean requiresSecret;
    private Set<String> allowedGrantTypes;
    /**
     * Every type uses StringUtils::isBlank, so only a null, empty or whitespace-only scope passes;
     * a scope such as "read" is rejected.
     */
    private Predicate<String> scopes;

    ExternalApplicationType(boolean requiresSecret, Set<String> allowedGrantTypes, Predicate<String> scopes) {
        this.requiresSecret = requiresSecret;
        this.allowedGrantTypes = allowedGrantTypes;
        this.scopes = scopes;
    }

    public final boolean requiresSecret() {
        return requiresSecret;
    }

    /**
     * Exact, case-sensitive membership test; a null grant makes the TreeSet-backed types throw
     * NullPointerException, while the TMS singleton returns false.
     */
    public final boolean isAllowedGrant(String grant) {
        return allowedGrantTypes.contains(grant);
    }

    public final boolean isAllowedScopes(String scopes) {
        return this.scopes.test(scopes);
    }
}
