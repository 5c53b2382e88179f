/*
 * Loads or creates the two keys the OAuth key store needs: an EC key pair for access, read from
 * two PEM files, and an AES refresh key, read from one. Each key's file password and ID come from
 * Configuration. If the files or either property are missing, or decoding fails, a new key is
 * generated with a new UUID ID and a random password. It is written to its files and saved back
 * into Configuration. The access key is settled before the refresh key, and both are passed with
 * their IDs to SimpleOauthKeyStoreImpl.
 */
package com.fennoza.server.configuration;

import com.fennoza.server.security.KeyUtils;
import com.fennoza.server.webservices.rest.service.OauthKeyStore;
import com.fennoza.server.webservices.rest.service.impl.SimpleOauthKeyStoreImpl;
import com.fennoza.server.webservices.rest.util.OauthUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.jose4j.lang.JoseException;

/**
 * Builds the OAuth key store from PEM key files, regenerating keys that can't be loaded
 */
public class ConfigurationOauthKeyStoreFactory {
	
	public static OauthKeyStore build() throws BadPaddingException, IOException, InvalidKeyException, InvalidAlgorithmParameterException, JoseException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException {
		
		// Relative paths resolve against the process working directory.
		Path oauthAccessKeyPath = Paths.get("oauth-access.pem");
		Path oauthAccessPublicKeyPath = Paths.get("oauth-access-public.pem");
		KeyPair accessKeyPair = null;
		String accessKeyId = null;
		
		// Both files must exist; if either is absent, the pair is regenerated and both files are
		// rewritten.
		try {
			//First attempt to load the oauth access key
			if (Files.exists(oauthAccessKeyPath) && Files.exists(oauthAccessPublicKeyPath)) {
				String keyPass = Configuration.getProperty("oauth_access_key_password");
				accessKeyId = Configuration.getProperty("oauth_access_key_id");
				if (StringUtils.isBlank(keyPass) || StringUtils.isBlank(accessKeyId)) {
					Slf4jLoggerManager.getSystemLogger().warn("Access key password and ID missing from configuration, regenerating it.");
				}
				else {
					byte[] privateKeyBytes = KeyUtils.loadPKCS5Key(oauthAccessKeyPath, keyPass);
					byte[] publicKeyBytes = KeyUtils.loadPublicKey(oauthAccessPublicKeyPath);
					// A null from either loader is treated as a load failure and falls through to
					// regeneration.
					if (privateKeyBytes == null || publicKeyBytes == null) {
						Slf4jLoggerManager.getSystemLogger().warn("Failed to load OAuth access key. Regenerating it.");
					}
					else {
						// The private bytes must be a PKCS#8-encoded EC key and the public bytes
						// an X.509-encoded EC key; a mismatch throws InvalidKeySpecException,
						// which is caught below.
						PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
						PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
						KeyPair keyPair = new KeyPair(publicKey, privateKey);
						accessKeyPair = keyPair;
					}
				}
			}
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IOException | IllegalBlockSizeException e) {
			// Any listed exception leaves accessKeyPair null, so the key is regenerated and the ID
			// read from configuration is replaced.
			Slf4jLoggerManager.getSystemLogger().warn("Exception thrown loading Oauth Access Key, regenerating it.", e);
		}
		
		// Exceptions on this path are not caught and propagate out of build. The new ID and
		// password only reach disk at persist, so if a file write throws, persist is skipped.
		if (accessKeyPair == null) {
			//Generate the access key, and save it in the configuration
			KeyPair keyPair = OauthUtils.generateJwtKeys();
			accessKeyId = UUID.randomUUID().toString();
			Configuration.setProperty("oauth_access_key_id", accessKeyId);
			// Start and end of 0 with letters and numbers enabled give 32 random alphanumeric
			// characters drawn from a SecureRandom.
			String keyPass = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
			KeyUtils.storePKCS5Key(keyPair.getPrivate(), oauthAccessKeyPath, keyPass);
			KeyUtils.storePublicKey(keyPair.getPublic(), oauthAccessPublicKeyPath);
			Configuration.setProperty("oauth_access_key_password", keyPass);
			Configuration.persist();
			accessKeyPair = keyPair;
		}
		
		//Now try to load the refresh key
		Path oauthRefreshKeyPath = Paths.get("oauth-refresh.pem");
		Key refreshKey = null;
		String refreshKeyId = null;
		try {
			//First attempt to load the oauth refresh key
			if (Files.exists(oauthRefreshKeyPath)) {
				String keyPass = Configuration.getProperty("oauth_refresh_key_password");
				refreshKeyId = Configuration.getProperty("oauth_refresh_key_id");
				if (StringUtils.isBlank(keyPass) || StringUtils.isBlank(refreshKeyId)) {
					Slf4jLoggerManager.getSystemLogger().warn("Refresh key password and ID missing from configuration, regenerating it.");
				}
				else {
					// The decrypted bytes are used directly as the AES key material.
					byte[] keyBytes = KeyUtils.loadPKCS5Key(oauthRefreshKeyPath, keyPass);
					if (keyBytes == null) {
						Slf4jLoggerManager.getSystemLogger().warn("Failed to load OAuth refresh key. Regenerating it.");
					}
					else {
						refreshKey = new SecretKeySpec(keyBytes, "AES");
					}
				}
			}
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IOException | IllegalBlockSizeException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Exception thrown loading Oauth Refresh Key, regenerating it.", e);
		}
		
		
		if (refreshKey == null) {
			// Regenerated independently of the access key: a fresh access pair does not force a
			// new refresh key, nor the reverse.
			Key newRefreshKey = OauthUtils.generateRefreshKey();
			refreshKeyId = UUID.randomUUID().toString();
			Configuration.setProperty("oauth_refresh_key_id", refreshKeyId);
			String refreshKeyPass = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
			KeyUtils.storePKCS5Key(newRefreshKey, oauthRefreshKeyPath, refreshKeyPass);
			Configuration.setProperty("oauth_refresh_key_password", refreshKeyPass);
			Configuration.persist();
			refreshKey = newRefreshKey;
		}
		
		//Generate the oauth keystore
		return new SimpleOauthKeyStoreImpl(refreshKey, refreshKeyId, accessKeyPair, accessKeyId);
	}
}
