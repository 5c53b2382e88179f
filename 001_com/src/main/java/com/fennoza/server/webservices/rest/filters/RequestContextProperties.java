/*
 * String keys that filters use to store and read request-context properties, such as the
 * requester's principal and the target principal.
 */
package com.fennoza.server.webservices.rest.filters;

/**
 * Keys of the properties stored in the request context.
 */
public class RequestContextProperties {

    public static final String TARGET_DOMAIN = "target_domain";
    public static final String TARGET_PRINCIPAL_KEY = "target_principal";
    public static final String CONTEXT_OWNER_PRINCIPAL = "context_owner_principal";
    public static final String CONTEXT_DOMAIN = "context_domain";
    public static final String ALLOWED_PERMISSIONS = "allowed_permissions";
}
