/*
 * Static certificate helpers. They build trust managers that trust exactly one certificate, parse
 * a PEM block into an X509Certificate and read a certificate's subject common name. They also
 * check whether a private key belongs to a certificate by signing a fixed message with the private
 * key and verifying it with the certificate's public key. The methods share no state.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.io.pem.PemObject;
import org.slf4j.Logger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.io.IOException;
import java.security.KeyStoreException;

public class SSLUtils {

    private static final Logger LOG = Slf4jLoggerManager.getSystemLogger();

    @SneakyThrows
    public static TrustManager[] buildTrustManagers(X509Certificate cert) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null input creates an empty keystore, which must be done before any entry
        // can be set.
        keyStore.load(null, null);

        // The single entry, under alias "ca", is the only anchor the returned trust managers will
        // accept.
        keyStore.setCertificateEntry("ca", cert);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        return trustManagerFactory.getTrustManagers();
    }

    public static boolean matchPrivateKeyToCert(Certificate certificate, PrivateKey key)
            throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException {
        // matchPrivateKeyToCert returns true only if the certificate's public key verifies a
        // signature made with the given private key.
        PublicKey pubKey = certificate.getPublicKey();
        return match(pubKey, key);
    }

    @SneakyThrows
    public static X509Certificate pemToCert(PemObject pemObject) throws CertificateException {
        // The PEM type is compared ignoring case, so "certificate" passes. Any other block type is
        // rejected with IllegalArgumentException.
        if (!pemObject.getType().equalsIgnoreCase("CERTIFICATE")) {
            throw new IllegalArgumentException("Certificate file does not contain a certificate but a " + pemObject.getType());
        }

        byte[] bytes = pemObject.getContent();
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        // The PEM content is the DER-encoded certificate and is parsed by the platform certificate
        // factory.
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(bytes));


        if (!(cert instanceof X509Certificate)) {
            throw new IllegalArgumentException("Certificate file does not contain an X509 certificate");
        }


        return (X509Certificate) cert;
    }

    @SneakyThrows
    public static String getCommonName(X509Certificate cert) throws CertificateEncodingException {
        X500Name x500Name = new JcaX509CertificateHolder(cert).getSubject();
        // Takes the first CN in the subject. A subject with no CN yields an empty array, and index
        // 0 then throws ArrayIndexOutOfBoundsException.
        RDN cnRdn = x500Name.getRDNs(BCStyle.CN)[0];
        return IETFUtils.valueToString(cnRdn.getFirst().getValue());
    }

    public static boolean match(PublicKey pubKey, PrivateKey privateKey)
            throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException {
        // The message content does not matter; the same bytes are signed and then verified, so
        // only the key pairing decides the result.
        String message = new String("qwerty");
        byte[] data = message.getBytes();
        byte[] sig = signData(data, privateKey);
        return verifySig(data, pubKey, sig);
    }

    public static byte[] signData(
            byte[] data,
            PrivateKey key)
            throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException {
        // SHA256withRSA is used for both signing and verifying, so keys of other algorithms are
        // rejected at initSign or initVerify with InvalidKeyException.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data);
        return (signer.sign());
    }

    public static boolean verifySig(
            byte[] data,
            PublicKey key,
            byte[] sig)
            throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initVerify(key);
        signer.update(data);
        // Returns false when the signature does not match the key, and throws SignatureException
        // if the signature bytes cannot be parsed.
        return (signer.verify(sig));
    }
}
