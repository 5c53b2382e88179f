/*
 * Pairs a public key string with a list of algorithm names. Both are set once in the constructor,
 * with the list stored as passed, and are only read afterwards.
 */
package com.fennoza.server.webservices.rest.model;

import java.util.List;

/**
 * A public key with the algorithms it may be used with.
 */
public class KeyInfo
{
    private String publicKey;
    private List<String> algorithms;

    public KeyInfo(String publicKey, List<String> algorithms)
    {
        this.publicKey = publicKey;
        this.algorithms = algorithms;
    }

    public String getPublicKey()
    {
        return publicKey;
    }

    public List<String> getAlgorithms()
    {
        return algorithms;
    }
}
