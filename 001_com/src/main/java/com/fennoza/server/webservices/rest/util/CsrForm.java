/*
 * Turns the submitted subject fields into a certificate subject name. Every value is trimmed and
 * blank ones are dropped, and the domain is the one mandatory part.
 */
package com.fennoza.server.webservices.rest.util;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Subject details of a certificate signing request, as sent by POST /ssl/manual/csr.
 */
public class CsrForm
{
    public String domain;
    public String organisation;
    public String organisational_unit;
    public String locality;
    public String state;
    public String country;
    public String email;

    /**
     * Builds the subject name from the form. Returns null when there is no domain, since the
     * common name is required; the other parts are added only when given.
     */
    public X500Name x500Name()
    {
        if (StringUtils.isBlank(domain))
        {
            return null;
        }
        // RDNs are added in a fixed order: CN, then O, OU, L, ST, C and email. For domain "
        // example.com " and country "GB" with the rest blank, the result is CN=example.com,C=GB.
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        builder.addRDN(BCStyle.CN, domain.trim());
        addIfPresent(builder, BCStyle.O, organisation);
        addIfPresent(builder, BCStyle.OU, organisational_unit);
        addIfPresent(builder, BCStyle.L, locality);
        addIfPresent(builder, BCStyle.ST, state);
        addIfPresent(builder, BCStyle.C, country);
        addIfPresent(builder, BCStyle.EmailAddress, email);
        return builder.build();
    }

    /**
     * Blank or null values add nothing, so an empty field never produces an empty RDN.
     */
    private static void addIfPresent(X500NameBuilder builder, org.bouncycastle.asn1.ASN1ObjectIdentifier oid, String value)
    {
        if (StringUtils.isNotBlank(value))
        {
            builder.addRDN(oid, value.trim());
        }
    }
}
