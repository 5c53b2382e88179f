/*
 * Single-method hook, so a lambda can implement it. getCertificate calls it with the new private
 * key and the issued chain, before settings are updated.
 */
package com.fennoza.server.acme;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.security.cert.CertificateEncodingException;
import java.io.IOException;

/**
 * Where a new web server key and its certificate chain are written.
 */
@FunctionalInterface
public interface CertificateStore
{
    void store(PrivateKey privateKey, List<? extends Certificate> certificates) throws IOException, CertificateEncodingException;
}
