package com.fennoza.server.webservices.rest.service;

/**
 * Only turning basic authentication off is declared here. Nothing here turns it back on.
 */
public interface AuthenticationSchemeService {
    /**
     * Disables the basic authentication method.
     */
    void disableBasicAuth();
}
