/*
 * Passes its argument straight to pgJDBC's NonValidatingFactory; the public one-String constructor
 * lets the driver create it by class name from the URL.
 */
package com.fennoza.postgres.factory;

import java.security.GeneralSecurityException;

import org.postgresql.ssl.NonValidatingFactory;

/**
 * SSL socket factory named in flock JDBC URLs when certificate verification is off. Flock members
 * use self signed certificates, so the certificate chain is not validated.
 */
public class PgFlockSSLFactory extends NonValidatingFactory {

    public PgFlockSSLFactory(String arg) throws GeneralSecurityException {
        super(arg);
    }
}
