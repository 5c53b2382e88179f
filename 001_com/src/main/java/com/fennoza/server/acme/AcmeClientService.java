/*
 * Single-method contract that AcmeClientServiceImpl fulfils, given the request and an acme4j
 * Session bound to the authority.
 */
package com.fennoza.server.acme;

import org.shredzone.acme4j.Session;
import java.sql.SQLException;

/**
 * Obtains a certificate from an ACME authority and installs it as the web server's certificate.
 */
public interface AcmeClientService
{
    void getCertificate(AcmeCertificateRequest request, Session session) throws AcmeException, SQLException;
}
