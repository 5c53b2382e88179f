/*
 * Legacy security association that checks its key size at construction and can create the shared
 * RSA key pair through init. It refuses every data operation: negotiate, encode, decode and
 * validate each throw, while the size methods report sizes unchanged.
 */
package com.fennoza.protocol.security.crypto.evbasiccrypto;

import com.fennoza.protocol.security.crypto.CryptoException;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback.CallbackException;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.security.crypto.SecureDataValidationException;
import com.fennoza.protocol.xml.commands.SANegotiation;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The legacy (V3, non-FIPS) security association. Its key set-up is kept: init makes sure the
 * legacy 2048-bit RSA key pair exists, which V4 also signs with. The V3 exchange and packet
 * format themselves are not available in this build, so negotiation is refused and a peer has to
 * agree a V4 algorithm instead.
 */
public class EVBasicSecurityAssosiationV3 extends EVBasicSecurityAssosiation {

    /**
     * AES key size in bits, only ever 128 or 256; it appears in the negotiate error text.
     */
    private final int m_keysize;
    /**
     * Whether authentication was requested; it only changes the wording of the negotiate error.
     */
    private final boolean m_auth;

    public EVBasicSecurityAssosiationV3(int id, int keysize, boolean auth, CryptoModuleCallback callback, Algorithm algorithm) {
        super(id, algorithm);
        // Checked before any field is set, so no instance ever holds another size; e.g. 192
        // throws.
        if (keysize != 256 && keysize != 128) {
            throw new IllegalArgumentException("Bad keysize, must be 128 or 256: " + keysize);
        }
        m_keysize = keysize;
        m_auth = auth;
    }

    /**
     * Generates and stores the legacy RSA key pair if none is configured yet.
     */
    public static void init(CryptoModuleCallback callback) throws CallbackException, NoSuchAlgorithmException {
        String base64_private_rsa = callback.getKey(EVKeyName.LOCAL_PRIVATE_RSA_KEY);
        String base64_public_rsa = callback.getKey(EVKeyName.LOCAL_PUBLIC_RSA_KEY);
        // If either half is blank or missing, a whole new pair is generated and both halves are
        // stored, overwriting the one that existed, so the stored public and private keys always
        // belong to the same pair.
        if (StringUtils.isBlank(base64_private_rsa) || StringUtils.isBlank(base64_public_rsa)) {
            for (Map.Entry<EVKeyName, String> key : CryptoUtils.generateEncodedRSAKeyPair().entrySet()) {
                callback.storeKey(key.getKey(), key.getValue());
            }
        }
    }

    @Override
    public SANegotiation negotiate(SANegotiation msg) throws NegotiationException {
        // Always throws. E.g. key size 128 with auth false gives a message ending (AES 128, no
        // auth) is not supported by this server.
        throw new NegotiationException("Algorithm " + m_algorithm + " (AES " + m_keysize + (m_auth ? "" : ", no auth")
            + ") is not supported by this server");
    }

    @Override
    public byte[] encode(byte[] packet_bytes, int payload_offset, int payload_size) throws CryptoException {
        // No key material is ever set up here, so encoding always fails; decode and validate below
        // behave the same way.
        throw new CryptoException("Security association " + m_id + " was never negotiated");
    }

    @Override
    public byte[] decode(byte[] cipher_text) throws CryptoException {
        throw new CryptoException("Security association " + m_id + " was never negotiated");
    }

    @Override
    public int getCipherTextSize(int plaintext_size) {
        // Identity mapping: 100 plaintext bytes report 100 ciphertext bytes, and the reverse below
        // does the same.
        return plaintext_size;
    }

    @Override
    public int getPlainTextSize(int ciphertext_size) {
        return ciphertext_size;
    }

    @Override
    public void validate(byte[] packet_bytes, int payload_offset) throws SecureDataValidationException {
        throw new SecureDataValidationException("Security association " + m_id + " was never negotiated");
    }
}
