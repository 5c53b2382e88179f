/*
 * Declares a single method with no arguments that supplies a UUID.
 */
package com.fennoza.server.webservices.rest.service;

import java.util.UUID;

public interface UniqueIDService {

    public UUID get();

}
