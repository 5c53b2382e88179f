/*
 * Immutable pair that getCertificate validates, rejecting the request when either the domain or
 * the e-mail is blank.
 */
package com.fennoza.server.acme;

/**
 * What to ask the ACME authority for: a certificate for the domain, with the account's contact
 * e-mail.
 */
public class AcmeCertificateRequest
{
    private final String domain;
    private final String email;

    public AcmeCertificateRequest(String domain, String email)
    {
        this.domain = domain;
        this.email = email;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getEmail()
    {
        return email;
    }
}
