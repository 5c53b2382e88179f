/*
 * Creates fresh key material on each call and keeps none, so callers own the keys they get and
 * must store them.
 */
package com.fennoza.server.webservices.rest.util;

import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

/**
 * Key generation for the OAuth service: an EC P-521 pair signs access tokens (ES512) and a 512-bit
 * AES key encrypts refresh tokens (dir + A256CBC-HS512).
 */
public final class OauthUtils
{
    private OauthUtils()
    {
    }

    public static KeyPair generateJwtKeys()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp521r1 is the curve ES512 uses. A JVM without EC support fails here with
            // IllegalStateException rather than a checked exception.
            generator.initialize(new ECGenParameterSpec("secp521r1"), new SecureRandom());
            return generator.generateKeyPair();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to generate OAuth access key", e);
        }
    }

    public static Key generateRefreshKey()
    {
        // The 64 random bytes are the 512 bits that A256CBC-HS512 splits into its MAC half and its
        // encryption half.
        byte[] key = new byte[64];
        new SecureRandom().nextBytes(key);
        return new SecretKeySpec(key, "AES");
    }
}
