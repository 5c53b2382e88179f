package com.fennoza.server.acme;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Where a new web server key and its certificate chain are written.
 */
@FunctionalInterface
public interface CertificateStore
{
    void store(PrivateKey privateKey, List<? extends Certificate> certificates);
}
