package com.fennoza.server.security;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Key;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import javax.crypto.BadPaddingException;
import java.io.IOException;
import javax.crypto.IllegalBlockSizeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.NoSuchPaddingException;

/**
 * PEM key file helper
 */
public class KeyUtils {

	/**
	 * Loads a PBES2 encrypted private key from a PEM file.
	 *
	 * @param path
	 *        The path to the key file.
	 * @param password
	 *        The password to decrypt the key.
	 *
	 * @return The Key bytes.
	 */
	public static byte[] loadPKCS5Key(Path path, String password) throws InvalidKeySpecException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, IllegalBlockSizeException {

		try {

			PemObject pemObject;
			PemReader pemReader;

			pemReader = new PemReader(new FileReader(path.toFile()));

			// Only the first PEM object is read. An empty file or any other type is logged and
			// returns null.
			if ((pemObject = pemReader.readPemObject()) != null && "ENCRYPTED PRIVATE KEY".equals(pemObject.getType())) {

				// Read encrypted private key.
				ASN1InputStream inputStream = new ASN1InputStream(new ByteArrayInputStream(pemObject.getContent()));
				EncryptedPrivateKeyInfo encryptedInfo = EncryptedPrivateKeyInfo.getInstance(inputStream.readObject());
				ASN1ObjectIdentifier algorithm = encryptedInfo.getEncryptionAlgorithm().getAlgorithm();

				// Only PBES2 is handled; any other scheme returns null, with no exception.
				if (!PKCSObjectIdentifiers.id_PBES2.equals(algorithm)) {
					Slf4jLoggerManager.getSystemLogger().warn("Cannot load key, only PBES2 protected keys are supported. (Unsupported Algorithm: {})", algorithm.getId());
					return null;
				}

				// Get encryption algorithm.
				PBES2Parameters pbes2Parameters = PBES2Parameters.getInstance(encryptedInfo.getEncryptionAlgorithm().getParameters());
				ASN1ObjectIdentifier encryptionOID = pbes2Parameters.getEncryptionScheme().getAlgorithm();
				int keyLength;

				if (encryptionOID.equals(NISTObjectIdentifiers.id_aes128_CBC)) {
					keyLength = 128;
				} else if (encryptionOID.equals(NISTObjectIdentifiers.id_aes256_CBC)) {
					// Checked here so a restricted JDK gives a logged null, not a failure in
					// cipher.init.
					if (Cipher.getMaxAllowedKeyLength("AES") < 256) {
						Slf4jLoggerManager.getSystemLogger().warn("Installed JDK does not allow 256-bit AES, cannot decrypt key.");
						return null;
					}

					keyLength = 256;
				} else {
					Slf4jLoggerManager.getSystemLogger().warn("Key encrypted with unsupported algorithm, server only supports AES-CBC. (Unsupported Algorithm ID: {})",
							encryptionOID.getId());
					return null;
				}

				// Get PBKDF2 key derivation algorithm.
				ASN1ObjectIdentifier kdfAlgorithm = pbes2Parameters.getKeyDerivationFunc().getAlgorithm();
				String secretKeyAlgorithm;

				if (!PKCSObjectIdentifiers.id_PBKDF2.equals(kdfAlgorithm)) {
					Slf4jLoggerManager.getSystemLogger().warn("Cannot load key, only PBKDF2 is supported for encrypting the key. (Unsupported Algorithm: {})", kdfAlgorithm.getId());
					return null;
				}

				// Get PBKDF2 function algorithm.
				PBKDF2Params pbkdf2Parameters = PBKDF2Params.getInstance(pbes2Parameters.getKeyDerivationFunc().getParameters());
				// The PRF picks the JCA factory name; only HMAC-SHA1 and HMAC-SHA256 are accepted.
				ASN1ObjectIdentifier derivationFunctionAlgorithm = pbkdf2Parameters.getPrf().getAlgorithm();
				if (PKCSObjectIdentifiers.id_hmacWithSHA1.equals(derivationFunctionAlgorithm)) {
					secretKeyAlgorithm = "PBKDF2WithHmacSHA1";
				} else if (PKCSObjectIdentifiers.id_hmacWithSHA256.equals(derivationFunctionAlgorithm)) {
					secretKeyAlgorithm = "PBKDF2WithHmacSHA256";
				} else {
					Slf4jLoggerManager.getSystemLogger().warn("Cannot key, only  is supported for encrypting the key. (Unsupported Algorithm: {})", derivationFunctionAlgorithm.getId());
					return null;
				}

				// Build cipher
				EncryptionScheme encryptionParams = pbes2Parameters.getEncryptionScheme();
				// The key length in bits comes from the scheme OID: 128 for AES-128 and 256 for
				// AES-256. The salt and iteration count come from the file.
				PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), pbkdf2Parameters.getSalt(), pbkdf2Parameters.getIterationCount().intValue(), keyLength);
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(secretKeyAlgorithm);
				SecretKeySpec derivedKey = new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

				// Get IV and initialize cipher
				ASN1OctetString iv = ASN1OctetString.getInstance(encryptionParams.getParameters());
				cipher.init(Cipher.DECRYPT_MODE, derivedKey, new IvParameterSpec(iv.getOctets()));

				// Returns the decrypted PKCS#8 key bytes with the padding removed.
				return cipher.doFinal(encryptedInfo.getEncryptedData());
			} else {
				Slf4jLoggerManager.getSystemLogger().warn("Cannot load key, isn't a PEM encode private key.");
			}

		} catch (Throwable e) {
			// The original exception is rethrown as is, unwrapped, even when it is checked.
			throw sneakyThrow(e);
		}

		// Reached only when the file holds no encrypted private key.
		return null;
	}

	/**
	 * Stores a key encrypted with a PBKDF2 derived AES key to a file in a PEM format.
	 *
	 * @param key
	 *        The key to store.
	 * @param path
	 *        The path to store the file.
	 * @param password
	 *        The password to encrypt the key.
	 */
	public static void storePKCS5Key(Key key, Path path, String password) throws BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException {

		try {

			SecureRandom random = new SecureRandom();
			// The chosen length is recorded below through the AES-128 or AES-256 OID, so the
			// loader derives a key of the same length.
			int keyLength = Cipher.getMaxAllowedKeyLength("AES") >= 256 ? 256 : 128;
			// Random 8-byte salt. The IV is 16 bytes to match the AES block size.
			byte[] salt = new byte[8];
			byte[] iv = new byte[16];

			random.nextBytes(salt);
			random.nextBytes(iv);

			// Generate key from password
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 600000, keyLength);
			// The 600000 iterations and HMAC-SHA256 used here must match the PBKDF2Params written
			// below, or loadPKCS5Key derives a different key.
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			SecretKeySpec derivedKey = new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, derivedKey, new IvParameterSpec(iv));

			// Encrypt key
			byte[] encryptedKey = cipher.doFinal(key.getEncoded());

			// Build algorithm parameters
			PBES2Parameters parameters = new PBES2Parameters(
					new KeyDerivationFunc(
							PKCSObjectIdentifiers.id_PBKDF2,
							new PBKDF2Params(salt, 600000, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256))),
					new EncryptionScheme(keyLength == 128 ? NISTObjectIdentifiers.id_aes128_CBC : NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)));
			// PBES2 with PBKDF2 and AES-CBC is the only form loadPKCS5Key accepts.
			AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, parameters);
			EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(encryptionAlgorithm, encryptedKey);

			// Write file in PEM format
			FileWriter fileWriter = new FileWriter(path.toFile());
			PemWriter pemWriter = new PemWriter(fileWriter);
			pemWriter.writeObject(new PemObject("ENCRYPTED PRIVATE KEY", encryptedPrivateKeyInfo.getEncoded()));
			pemWriter.close();
			fileWriter.close();

			// After writing, access is narrowed to owner read and write (0600). File systems
			// without POSIX support keep their default permissions.
			if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
				Set<PosixFilePermission> p = new TreeSet<>(Arrays.asList(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
				Files.setPosixFilePermissions(path, p);
			}

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Loads an unencrypted public key from a PEM file.
	 *
	 * @param path
	 *        The path to the key file.
	 *
	 * @return The Key bytes.
	 */
	public static byte[] loadPublicKey(Path path) throws IOException {

		try {

			PemObject pemObject;
			PemReader pemReader;

			pemReader = new PemReader(new FileReader(path.toFile()));

			// Returns the raw DER body of the PEM block, with no parsing.
			if ((pemObject = pemReader.readPemObject()) != null && "PUBLIC KEY".equals(pemObject.getType())) {

				return pemObject.getContent();

			} else {
				Slf4jLoggerManager.getSystemLogger().warn("Cannot load key, isn't a PEM encode public key.");
			}

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

		// Reached only when the file holds no public key.
		return null;
	}

	/**
	 * Stores an unencrypted public key to a file in a PEM format.
	 *
	 * @param key
	 *        The key to store.
	 * @param path
	 *        The path to store the file.
	 */
	public static void storePublicKey(PublicKey key, Path path) throws IOException {

		try {

			// Write file in PEM format
			FileWriter fileWriter = new FileWriter(path.toFile());
			PemWriter pemWriter = new PemWriter(fileWriter);
			pemWriter.writeObject(new PemObject("PUBLIC KEY", key.getEncoded()));
			pemWriter.close();
			fileWriter.close();

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// This always throws. The RuntimeException return type only lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}

}
