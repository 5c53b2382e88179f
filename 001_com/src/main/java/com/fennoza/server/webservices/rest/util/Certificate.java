/*
 * Plain holder for a domain's certificate and private key strings.
 */
package com.fennoza.server.webservices.rest.util;

public class Certificate
{
    public String domain;
    public String certificate;
    public String private_key;
}
