package com.fennoza.server.webservices.rest.service;

import io.jsonwebtoken.SigningKeyResolver;

import java.security.Key;

import org.jose4j.jwk.JsonWebKeySet;

/**
 * Interface for an OAuth key store.
 * It provides an SigningKeyResolver for JsonWebTokenParsing.
 * It also provides signing keys - pay attention to the method comments in this interface
 */
public interface OauthKeyStore extends SigningKeyResolver {

    /**
     * The private key to sign JsonWebToken access tokens.
     *
     * @return the private key for signing tokens
     */
    Key getAccessPrivateKey();

   /**
    * Identifier for the key returned by getAccessPrivateKey. The private key and this ID change
    * together.
    */
   String getAccessKeyId();

    /**
     * The secret key for creating and verifying the signatures on refresh tokens.
     *
     * It is not used for OAuth2 access tokens, for those signing is performed using a private/public key.
     *
     * @return the secret key used to sign the body of refresh token
     */
   Key getRefreshKey();

    /**
     * Identifier for getRefreshKey. resolveRefreshKey takes such an ID and returns null when it
     * does not match a valid key.
     */
    String getRefreshKeyId();


    /**
     * Gets the JWK Object for the given public key that can be serialised to JSON
     *
     * @return JsonWebKeySet the public key
     */
    JsonWebKeySet getKeys();

    /**
     * Looks up the refresh signing key; returns null to indicate that the requested refresh token is invalid.
     *
     * @param key key ID
     * @return valid symmetric refresh signing key associated with the KID, null implies invalid
     */
    Key resolveRefreshKey(String key);


}
