/*
 * Holds fixed key material for signing and checking JWTs: a refresh key with its ID and an access
 * key pair with its ID, all set once in the constructor. The public half of the access pair is
 * also published as a one-entry JSON Web Key set tagged with the access key ID. Signing-key
 * resolution picks a key by the key ID in the JWS header, and refresh-key lookup matches only the
 * refresh key ID.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.webservices.rest.service.OauthKeyStore;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;

import java.security.Key;
import java.security.KeyPair;

import org.apache.commons.lang.StringUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;

public class SimpleOauthKeyStoreImpl implements OauthKeyStore {
    private final Key refreshKey;
    private final String refreshKeyId;
    private final KeyPair accessKeys;
    private final String accessKeyId;
    private final JsonWebKeySet accessKeySet;

    public SimpleOauthKeyStoreImpl(Key refreshKey, String refreshKeyId, KeyPair accessKeys, String accessKeyId) throws JoseException {
        this.refreshKey = refreshKey;
        this.refreshKeyId = refreshKeyId;
        this.accessKeys = accessKeys;
        this.accessKeyId = accessKeyId;

        // The key set is built once, so getKeys returns the same instance on every call.
        this.accessKeySet = new JsonWebKeySet();
        // Only the public access key is placed in the set; the private half is returned only by
        // getAccessPrivateKey.
        JsonWebKey jwk = JsonWebKey.Factory.newJwk(accessKeys.getPublic());
        // Tagging the entry with the access key ID lets a token's kid header be matched to this
        // key.
        jwk.setKeyId(accessKeyId);
        this.accessKeySet.addJsonWebKey(jwk);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Key getAccessPrivateKey() {
        return accessKeys.getPrivate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAccessKeyId() {
        return accessKeyId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Key getRefreshKey() {
        return refreshKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRefreshKeyId() {
        return refreshKeyId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonWebKeySet getKeys() {
        return this.accessKeySet;
    }

    @Override
    public java.security.Key resolveRefreshKey(String keyId) {
        // StringUtils.equals is null-safe, so a null keyId matches only when refreshKeyId is also
        // null; any other unknown ID gives null.
        if (StringUtils.equals(keyId, refreshKeyId)) {
            return refreshKey;
        }
        return null;
    }

    /**
     * Both resolver overloads ignore the payload and choose the key from the header alone.
     */
    public Key resolveSigningKey(JwsHeader header, Claims claims) {
        return resolveFromHeader(header);
    }

    public Key resolveSigningKey(JwsHeader header, String plaintext) {
        return resolveFromHeader(header);
    }

    /**
     * Resolves the signing key based upon the key ID in the header
     * @param header header to retrieve key ID
     * @return key for the key ID
     */
    private Key resolveFromHeader(JwsHeader header) {
        String id = header.getKeyId();
        // The access ID is checked first, so if both IDs were equal the access public key would
        // win; an unknown or missing ID returns null.
        if (StringUtils.equals(id, accessKeyId)) {
            return accessKeys.getPublic();
        } else if (StringUtils.equals(id, refreshKeyId)) {
            return refreshKey;
        }
        return null;
    }
}
