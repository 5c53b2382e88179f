/*
 * Publishes the server's RSA public keys, each with the crypto algorithms it can be used with, and
 * signs data with a stored private key. getPublicKeys walks a fixed list of key-name pairs and,
 * when FIPS enforcement is on, drops pairs whose public key is not FIPS compliant. Each remaining
 * public key becomes a KeyInfo through getListForKey. Keys come from EncryptionKeysDAO and
 * settings from ServerSettingDAO, read again on each call.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.evbasiccrypto.CryptoUtils;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.model.KeyInfo;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base64Decoder;
import com.fennoza.utils.number.Base64Encoder;
import com.fennoza.utils.tuple.Tuple2;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class PublicKeysDelegate {
    private final EncryptionKeysDAO encryptionKeysDAO;
    private final ServerSettingDAO serverSettingDAO;
    private final Logger logger = Slf4jLoggerManager.getSystemLogger();
    /**
     * Public/private key-name pairs in output order; listing uses only the left (public) name.
     */
    private static final List<Tuple2<EVKeyName, EVKeyName>> KEY_PAIRS = Arrays.asList(
            new Tuple2<>(EVKeyName.LOCAL_PUBLIC_RSA_KEY, EVKeyName.LOCAL_PRIVATE_RSA_KEY),
            new Tuple2<>(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4, EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4)
    );

    public PublicKeysDelegate(EncryptionKeysDAO encryptionKeysDAO, ServerSettingDAO serverSettingDAO) {
        this.encryptionKeysDAO = encryptionKeysDAO;
        this.serverSettingDAO = serverSettingDAO;
    }

    public List<KeyInfo> getPublicKeys() {
        try {
            boolean fipsEnforce = serverSettingDAO.getFipsEnforce();
            // With FIPS enforcement off, both pairs pass the filter; with it on, only pairs whose
            // public key reports FIPS compliance remain. A SQLException while reading the flag
            // yields an empty list.
            return KEY_PAIRS.stream()
                    .filter(keyPair -> keyPair.left.isFipsCompliant() || !fipsEnforce)
                    .map(keyNames -> getListForKey(keyNames.left, keyNames.right))
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            logger.warn("Couldn't retrieve public keys. ", e);
        }
        return Collections.emptyList();
    }

    private KeyInfo getListForKey(EVKeyName publicKeyName, EVKeyName privateKeyName) {
        try {
            String publicX509Key = encryptionKeysDAO.retrieve(publicKeyName);
            // The stored X509 key is converted to an RSA public key string, and CR and LF
            // characters are stripped so it fits on one line.
            String publicKey = CryptoUtils.X509ToRsaPubKey(publicX509Key).replaceAll("[\n\r]", "");
            // Accepted algorithms follow the excluded-algorithm setting and the FIPS flag, then
            // are narrowed to those this key supports. Any failure is logged and null is returned,
            // which shows up as a null element in getPublicKeys' list.
            return CryptoManager
                    .getAcceptedAlgorithms(serverSettingDAO.getExcludedCryptoAlgorithms(), serverSettingDAO.getFipsEnforce())
                    .stream()
                    .filter(publicKeyName::supportsAlgorithm)
                    .collect(Collectors.collectingAndThen(Collectors.toList(), list -> new KeyInfo(publicKey, list)));
        } catch (Exception e) {
            logger.warn("Couldn't retrieve public key for " + publicKeyName, e);
        }
        return null;
    }

    /**
     * Decodes the Base64 PKCS#8 private key stored under the given name and signs the bytes with
     * SHA256withRSA. Returns the signature in Base64, or null if any step fails.
     */
    public String sign(byte[] plainTextBytes, EVKeyName privateKeyName) {
        try {
            Base64Decoder decoder = new Base64Decoder();
            Base64Encoder encoder = new Base64Encoder();

            PKCS8EncodedKeySpec publicKeySpec =
                    new PKCS8EncodedKeySpec(decoder.decode(getKey(privateKeyName)));
            // Create RSA private key
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate (publicKeySpec);

            Signature dsa = Signature.getInstance("SHA256withRSA");
            // Initialize signature for signing
            dsa.initSign(privateKey);
            // add plaintext to the Signature object
            dsa.update(plainTextBytes);
            return encoder.encode(dsa.sign());
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to sign public key list", e);
        }
        return null;
    }

    public String getKey(EVKeyName name) throws SQLException {
        return encryptionKeysDAO.retrieve(name);
    }
}
