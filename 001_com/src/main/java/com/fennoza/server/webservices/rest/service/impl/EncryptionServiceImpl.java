/*
 * Reports whether the accepted crypto algorithm list, after the configured exclusions and the FIPS
 * setting are applied, still contains any algorithm flagged as old crypto.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.evbasiccrypto.Algorithm;
import com.fennoza.server.webservices.rest.service.EncryptionService;

import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.ws.rs.core.Context;
import java.security.NoSuchAlgorithmException;

public class EncryptionServiceImpl implements EncryptionService {

    /**
     * Both values are injected by name through the JAX-RS context and feed the accepted-algorithm
     * lookup.
     */
    @Context
    @Named("FIPS_ENFORCED") boolean fipsEnforced;

    @Context
    @Named("EXCLUDED_CRYPTO_ALGORITHMS") Set<String> excludedCryptoAlgorithms;

    /**
     * Stops at the first old algorithm; an empty list gives false, and any
     * NoSuchAlgorithmException from the name lookup propagates to the caller.
     */
    private static boolean containsOldCrypto(List<String> algos) throws NoSuchAlgorithmException {
        for (String algo : algos) {
            if (Algorithm.forName(algo).isOldCrypto()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean legacyEncryptionEnabled() throws NoSuchAlgorithmException {
        List<String> algos = CryptoManager.getAcceptedAlgorithms(excludedCryptoAlgorithms, this.fipsEnforced);
        return containsOldCrypto(algos);
    }
}
