/*
 * Builds a TLS SSLContext for Ignite entirely in memory: it puts the CA certificate, supplied
 * through setCertificate, and the locally stored RSA private key into a fresh PKCS12 key store.
 * That one store feeds both the trust managers and the key managers. setCertificate must be called
 * before create(). Any failure becomes an SSLException and is then rethrown as an IgniteException.
 */
package com.fennoza.server.security.ignite;

import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.utils.number.Base64Decoder;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.cache.configuration.Factory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ignite.IgniteException;

public class SslContextInMemoryFactory implements Factory<SSLContext>
{
    /** CA certificate */
    private X509Certificate certificate = null;

    /** CA certificate */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * set CA certificate
     * @param certificate
     */
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    private SSLContext createSslInMemoryContext() throws SSLException {

        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore store = KeyStore.getInstance("pkcs12");

            // Loading from a null stream initializes an empty store; without it, the entry setters
            // would throw because the store is uninitialized.
            store.load(null);

            store.setCertificateEntry("caCert", certificate);

            Base64Decoder decoder = new Base64Decoder();

            String encodedKey =
                    AppDataManager.getInstance().getEncryptionKeysDB().retrieve(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4);

            // The stored key is Base64 text of PKCS#8 DER bytes, decoded before the RSA key is
            // rebuilt.
            PrivateKey key =  KeyFactory.getInstance("RSA").
                    generatePrivate(new PKCS8EncodedKeySpec(decoder.decode(encodedKey)));

            // This reuses the alias "caCert", so under KeyStore rules the key entry, with the
            // certificate as its one-element chain, replaces the certificate entry set above.
            store.setKeyEntry("caCert", key, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray(),
                    new X509Certificate[]{certificate});

            trustManagerFactory.init(store);

            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // This password must match the one given to setKeyEntry, or key recovery fails here.
            keyManagerFactory.init(store, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

            // Initialize SSLContext.
            SSLContext ctx = SSLContext.getInstance("TLS");

            // A null SecureRandom makes the context use the platform default.
            ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

            return ctx;
        }
        catch (Exception e) {
            throw new SSLException(e);
        }
    }

    /** {@inheritDoc} */
    @Override public SSLContext create() {
        try {
            return createSslInMemoryContext();
        }
        catch (SSLException e) {
            // Factory.create cannot throw checked exceptions, so the SSLException is wrapped in
            // the unchecked IgniteException.
            throw new IgniteException(e);
        }
    }
}
