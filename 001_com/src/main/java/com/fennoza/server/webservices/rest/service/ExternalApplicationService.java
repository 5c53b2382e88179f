/*
 * Checks OAuth client credentials and manages registered external applications; management calls
 * report failures through ExternalApplicationException, while the verify methods answer with a
 * plain boolean.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.ExternalApplication;

import java.util.List;
import java.util.UUID;

public interface ExternalApplicationService {

    // OAuth
    boolean verifyClient(String clientId, String clientSecret, String authGrantType, String scope);

    /**
     * Overload without a scope argument, for callers that send none.
     */
    boolean verifyClient(String clientId, String clientSecret, String authGrantType);

    boolean verifyClientCredentials(String clientId, String clientSecret);

    // Management
    ExternalApplication create(ExternalApplicationType applicationType, String description, String authGrantType, UUID ownerId) throws ExternalApplicationException;

    ExternalApplication get(UUID id) throws ExternalApplicationException;

    List<ExternalApplication> list() throws ExternalApplicationException;

    void delete(UUID id) throws ExternalApplicationException;
}
