/*
 * Converts between Java RSA public keys and the packed byte form in both directions, using the
 * Bouncy Castle ASN.1 type for the encoding.
 */
package com.fennoza.utils.auth;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Key helpers for authentication. A packed RSA public key is the PKCS#1 RSAPublicKey structure
 * (DER SEQUENCE of modulus and public exponent), the compact form C peers read and write, rather
 * than the X.509 SubjectPublicKeyInfo Java produces.
 */
public class AuthUtils
{
    public static byte[] packRSAPublicKey(RSAPublicKey key)
    {
        try
        {
            return new org.bouncycastle.asn1.pkcs.RSAPublicKey(key.getModulus(), key.getPublicExponent()).getEncoded();
        }
        catch (IOException e)
        {
            // The checked IOException from getEncoded is rethrown unchecked, so callers need not
            // handle it.
            throw new IllegalStateException("Cannot encode RSA public key", e);
        }
    }

    public static RSAPublicKey unpackRSAPublicKey(byte[] packed) throws InvalidKeySpecException
    {
        if (packed == null)
            throw new InvalidKeySpecException("No key data");
        try
        {
            org.bouncycastle.asn1.pkcs.RSAPublicKey asn = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(packed);
            BigInteger modulus = asn.getModulus();
            BigInteger exponent = asn.getPublicExponent();
            // The parsed values are rebuilt into a standard Java key through the RSA KeyFactory,
            // so unpacking a packed key gives back the same modulus and exponent.
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        }
        catch (RuntimeException | NoSuchAlgorithmException e)
        {
            // Malformed bytes surface from Bouncy Castle as runtime exceptions. These, and a
            // missing RSA provider, all become the single checked InvalidKeySpecException.
            throw new InvalidKeySpecException("Bad packed RSA public key", e);
        }
    }
}
