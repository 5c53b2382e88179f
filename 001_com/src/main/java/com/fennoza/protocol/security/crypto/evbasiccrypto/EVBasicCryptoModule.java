/*
 * Builds security associations for the algorithms named in Algorithm and reports which of them
 * this runtime can offer. createSA turns a wire name into either a V3 association (key size plus
 * an authentication flag) or a V4 association (key size plus a CTR or GMC strategy).
 * getSupportedAlgorithms filters the enum by FIPS policy and by an AES-256 probe whose result is
 * kept in a static field.
 */
package com.fennoza.protocol.security.crypto.evbasiccrypto;

import com.fennoza.protocol.security.crypto.CryptoModule;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class EVBasicCryptoModule implements CryptoModule {
	
	/**
	 * Initializes the V3 and V4 security associations.
	 * @param callback
	 * @throws CryptoModuleCallback.CallbackException
	 * @throws NoSuchAlgorithmException
	 */
	public static void init(CryptoModuleCallback callback) throws CryptoModuleCallback.CallbackException, NoSuchAlgorithmException {
	    EVBasicSecurityAssosiationV3.init(callback);
	    EVBasicSecurityAssosiationV4.init(callback);
	}

	public static String getFriendlyName(Algorithm algo) {
		return null;
	}

	@Override
	public SecurityAssociation createSA(String algorithm, int id, CryptoModuleCallback callback) {
		// An unknown name makes forName throw; that and any constructor exception are logged with
		// the requested name and turned into a null result, so callers must check for null.
		try {
			Algorithm algo = Algorithm.forName(algorithm);
			switch (algo) {
				case EV_AES_V3_128:
					return new EVBasicSecurityAssosiationV3(id, 128, true, callback, algo);
				case EV_AES_V3_256:
					return new EVBasicSecurityAssosiationV3(id, 256, true, callback, algo );
				case EV_AES_V3_128_NO_AUTH:
					return new EVBasicSecurityAssosiationV3(id, 128, false, callback, algo);
				case EV_AES_V3_256_NO_AUTH:
					return new EVBasicSecurityAssosiationV3(id, 256, false, callback, algo);
				// SHA256 names map to the CTR strategy and GMAC names map to GMC, for both key
				// sizes.
				case EV_AES_V4_128_SHA256:
					return new EVBasicSecurityAssosiationV4(id, 128, callback, EVBasicSecurityAssosiationV4.Strategy.CTR, algo);
				case EV_AES_V4_256_SHA256:
					return new EVBasicSecurityAssosiationV4(id, 256, callback, EVBasicSecurityAssosiationV4.Strategy.CTR, algo);
				case EV_AES_V4_128_GMAC:
					return new EVBasicSecurityAssosiationV4(id, 128, callback, EVBasicSecurityAssosiationV4.Strategy.GMC, algo);
				case EV_AES_V4_256_GMAC:
					return new EVBasicSecurityAssosiationV4(id, 256, callback, EVBasicSecurityAssosiationV4.Strategy.GMC, algo);
			}
			return null;
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().warn("Got exception while creating SA: " + algorithm + ", " + e.getMessage());
			return null;
		}
		
	}

	/**
	 * Return a list of supported algorithms, but restricting the list if this
	 * build only supports FIPS compliant algs
	 * @param fipsEnforced Whether or not only FIPS is allowed
	 * @return The list of supported algs
	 */
	public static List<String> getSupportedAlgorithms(boolean fipsEnforced) {
		// Keeps enum declaration order. For example, with fipsEnforced true and no AES-256
		// support, only EV_AES_V4_128_GMAC and EV_AES_V4_128_SHA256 remain.
		return Arrays.stream(Algorithm.values())
				.filter(alg -> !fipsEnforced || alg.fipsCompliant)
				.filter(EVBasicCryptoModule::checkRequirements)
				.map(alg -> alg.name)
				.collect(Collectors.toList());
	}

	public static String getSupportedAlgorithmsAsString(boolean fipsEnforced) {
		// Joins with a bare comma and no spaces, e.g. "EV_AES_V4_128_GMAC,EV_AES_V4_128_SHA256".
		return StringUtils.join(getSupportedAlgorithms(fipsEnforced), ",");
	}

	public static boolean checkRequirements(Algorithm algorithm) {
		return !algorithm.requiresAES256 || checkAES256Capable();
	}

	/**
	 * Null means not yet probed; once a probe finishes, it holds that result from then on.
	 */
	private static Boolean aes_256_capable = null;
	public static boolean checkAES256Capable() {
			if(aes_256_capable == null){
			try {
				//If this succeeds, AES 256 keys are supported
				byte[] key = new byte[32];
				SecretKey aes_key = new SecretKeySpec(key, 0, 32, "AES");
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, aes_key);
				aes_256_capable = true;
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
				aes_256_capable = false;
			}
		}
		return aes_256_capable;
	}

}
