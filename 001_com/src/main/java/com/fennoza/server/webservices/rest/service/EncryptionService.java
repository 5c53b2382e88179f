package com.fennoza.server.webservices.rest.service;
import java.security.NoSuchAlgorithmException;

/**
 * A single switch for whether the legacy encrypt and decrypt paths may be used.
 */
public interface EncryptionService {

    /**
     * Determines whether legacy encrypt / decrypt is enabled or not.
     *
     * @return True if legacy encryption is allowed
     */
    boolean legacyEncryptionEnabled() throws NoSuchAlgorithmException;
}
