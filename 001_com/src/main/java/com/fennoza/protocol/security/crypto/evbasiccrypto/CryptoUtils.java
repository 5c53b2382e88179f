package com.fennoza.protocol.security.crypto.evbasiccrypto;

import com.fennoza.protocol.security.crypto.EVSecureRandom;
import com.fennoza.utils.auth.AuthUtils;
import com.fennoza.utils.number.Base32Encoder;
import com.fennoza.utils.number.Base64Decoder;
import com.fennoza.utils.number.Base64Encoder;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CryptoUtils {

	/**
	 * V3 keys are 2048-bit RSA under the legacy names. V4 keys are 4096-bit under the _V4 names.
	 */
	public static Map<EVKeyName, String> generateEncodedRSAKeyPair() throws NoSuchAlgorithmException {
	    return generateEncodedRSAKeyPair(EVKeyName.LOCAL_PRIVATE_RSA_KEY, EVKeyName.LOCAL_PUBLIC_RSA_KEY, 2048);
    }

    public static Map<EVKeyName, String> generateEncodedRSAKeyPairV4() throws NoSuchAlgorithmException {
        return generateEncodedRSAKeyPair(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4, EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4, 4096);
    }

    /**
     * Both map values are Base64 of getEncoded(): X.509 for the public key, PKCS#8 for the private
     * key.
     */
    public static Map<EVKeyName, String> generateEncodedRSAKeyPair(EVKeyName private_key, EVKeyName public_key, int size) throws NoSuchAlgorithmException {
		Map<EVKeyName, String> res = new HashMap<>();
		SecureRandom rand = EVSecureRandom.instance();
		// A missing random source is reported as NoSuchAlgorithmException, so callers handle a
		// single exception type.
		if(rand == null)
			throw new NoSuchAlgorithmException("Could not create SecureRandom");

		KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
		keygen.initialize(size, rand); //TODO:  Should probably use a higher key size??  Maybe 512 is fine?
		KeyPair keys = keygen.generateKeyPair(); //TODO: This can take a long time, should this be in its own thread?
		Base64Encoder b64_encode = new Base64Encoder();
		res.put(public_key, b64_encode.encode(keys.getPublic().getEncoded()));
		res.put(private_key, b64_encode.encode(keys.getPrivate().getEncoded()));

		return res;
	}

	/**
	 * Prints a fresh V3 (2048-bit) key pair to stdout.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
		Map<EVKeyName, String> keys = CryptoUtils.generateEncodedRSAKeyPair();
		System.out.println("Public RSA Key: "+ keys.get(EVKeyName.LOCAL_PUBLIC_RSA_KEY));
		System.out.println();
		System.out.println("Private RSA Key: "+ keys.get(EVKeyName.LOCAL_PRIVATE_RSA_KEY));

	}

	
	/**
	 * Decodes the X.509 key and repacks it with AuthUtils. The Base64 text of the packed form is
	 * hashed with SHA-256, and the first 20 bytes are Base32-encoded and split into dash-separated
	 * groups.
	 */
	public static String generateKeyFingerprint(String public_key, EVKeyName key_name) throws NoSuchAlgorithmException, InvalidKeySpecException{
		X509EncodedKeySpec encoded_local_pub_rsa = new X509EncodedKeySpec(new Base64Decoder().decode(public_key));
	    RSAPublicKey rsa_pub_key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(encoded_local_pub_rsa);
	    String encoded_packed_key = new Base64Encoder().encode(AuthUtils.packRSAPublicKey(rsa_pub_key));
	    //TODO: Do we have to remove the embedded newlines?
	    encoded_packed_key = encoded_packed_key.replaceAll("[\n\r]", "");
	    MessageDigest sha256_digest = MessageDigest.getInstance("SHA-256");
	    byte[] full_digest = sha256_digest.digest(encoded_packed_key.getBytes());
	    byte[] digest = new byte[20];
	    // Keeps 20 of the 32 SHA-256 bytes.
	    System.arraycopy(full_digest, 0, digest, 0, 20);

	    Base32Encoder base32 = new Base32Encoder();
	    StringBuffer fingerprint = new StringBuffer(base32.encode(digest));
	    
	    //Ensure the key fingerprint is in the same format - 8 chars (4 for V4 keys), dash, 8 chars, dash, 8 chars, dash, ....
	    int insert_at = 8;
	    // Only the V4 public key name switches to groups of 4. The V4 private key name still gets
	    // groups of 8.
	    if(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4 == key_name) {
	       insert_at = 4;
	    }
	    // The step is insert_at+1 because each insert lengthens the buffer. The bound rereads the
	    // length, so there is never a trailing dash. A 32-character encoding becomes four groups
	    // of 8 (35 chars), or eight groups of 4 (39 chars).
	    for(int i = insert_at;  i < fingerprint.length(); i+=insert_at+1)
	        fingerprint.insert(i, '-');
	    
	    return fingerprint.toString();

	}
	
	/**
	 * Gives the same packed Base64 text that generateKeyFingerprint hashes, with line breaks not
	 * yet removed.
	 */
	public static String X509ToRsaPubKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
		X509EncodedKeySpec encodedLocalPubRsa = new X509EncodedKeySpec(new Base64Decoder().decode(key));
		RSAPublicKey rsaPubKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(encodedLocalPubRsa);
		return new Base64Encoder().encode(AuthUtils.packRSAPublicKey(rsaPubKey));
	}
	
	/**
	 * Given a list of algorithms, return true if the list contains at least one Old Crypto algorithm
	 * @param algorithms The list of algorithms
	 * @return True if at least one of the algs is Old Crypto, else false
	 * @throws NoSuchAlgorithmException Thrown if an algorithm can't be found
	 */
	public static boolean containsOldCrypto(List<String> algorithms) throws NoSuchAlgorithmException {
		// Stops at the first old entry. An unknown name before it throws, and names after it are
		// never checked. An empty list gives false.
		for (String a : algorithms) {
			Algorithm alg = Algorithm.forName(a);
			if (alg.isOldCrypto()) {
				return true;
			}
		}
		return false;
	}
}
