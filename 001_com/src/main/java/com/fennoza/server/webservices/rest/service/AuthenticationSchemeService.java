/*
 * Turns off basic authentication; implementations may fail with cryptographic, database or
 * character-encoding errors, as the declared exceptions show.
 */
package com.fennoza.server.webservices.rest.service;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.io.UnsupportedEncodingException;

public interface AuthenticationSchemeService {
    /**
     * Disables the basic authentication method.
     */
    void disableBasicAuth() throws GeneralSecurityException, SQLException, UnsupportedEncodingException;
}
