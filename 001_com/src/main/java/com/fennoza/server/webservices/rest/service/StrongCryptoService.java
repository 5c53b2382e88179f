/*
 * Declares a StrongCryptoStatus query and an enforce operation that takes no arguments.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.StrongCryptoStatus;

public interface StrongCryptoService {

    public StrongCryptoStatus getStatus();

    public void enforce();

}
