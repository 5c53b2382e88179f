/*
 * Names the four stored RSA keys: local public and local private, each in a V3 and a V4 form. Each
 * entry records whether it is public, whether it is FIPS compliant, and which algorithm names it
 * works with; V3 keys take the four V3 algorithms and V4 keys the four V4 ones.
 */
package com.fennoza.protocol.security.crypto.evbasiccrypto;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An enum of key names
 *
 */
public enum EVKeyName {

	LOCAL_PUBLIC_RSA_KEY("local_public_rsa_key", true, false,
			Algorithm.EV_AES_V3_128,
			Algorithm.EV_AES_V3_128_NO_AUTH,
			Algorithm.EV_AES_V3_256,
			Algorithm.EV_AES_V3_256_NO_AUTH),
	LOCAL_PRIVATE_RSA_KEY("local_private_rsa_key", false, false,
			Algorithm.EV_AES_V3_128,
			Algorithm.EV_AES_V3_128_NO_AUTH,
			Algorithm.EV_AES_V3_256,
			Algorithm.EV_AES_V3_256_NO_AUTH),
	LOCAL_PUBLIC_RSA_KEY_V4("local_public_rsa_key_v4", true, true,
			Algorithm.EV_AES_V4_128_GMAC,
			Algorithm.EV_AES_V4_128_SHA256,
			Algorithm.EV_AES_V4_256_GMAC,
			Algorithm.EV_AES_V4_256_SHA256),
	LOCAL_PRIVATE_RSA_KEY_V4("local_private_rsa_key_v4", false, true,
			Algorithm.EV_AES_V4_128_GMAC,
			Algorithm.EV_AES_V4_128_SHA256,
			Algorithm.EV_AES_V4_256_GMAC,
			Algorithm.EV_AES_V4_256_SHA256);

	private final String name;
	private final boolean publicKey;
	private final boolean fipsCompliant;
	private final Set<String> supportsAlgorithms;

	EVKeyName(String name, boolean publicKey, boolean fipsCompliant, Algorithm  ... supportedAlgorithims) {
		this.name = name;
		this.publicKey = publicKey;
		this.fipsCompliant = fipsCompliant;
		// Stored as the algorithms' wire names via toString, so supportsAlgorithm compares raw
		// strings. For example, LOCAL_PUBLIC_RSA_KEY_V4 accepts "EV_AES_V4_128_GMAC" but not
		// "EV_AES_V3_128".
		this.supportsAlgorithms = Arrays.stream(supportedAlgorithims).map(x -> x.toString()).collect(Collectors.toSet());
	}
	public String toString(){
		return name;
	}

	public boolean isPublicKey(){
		return this.publicKey;
	}

	public boolean isFipsCompliant(){
		return this.fipsCompliant;
	}

	public static EVKeyName byTag(String key_name){
		// Matches the lowercase tag, not the constant name, and returns null when no tag matches.
		return Arrays.stream(EVKeyName.values()).filter(k -> k.name.equals(key_name)).findFirst().orElse(null);
	}

	/**
	 *
	 * @param algorithm the algorithm
	 * @return True if the keyname supports the given algorithm
	 */
	public boolean supportsAlgorithm(String algorithm) {
		return this.supportsAlgorithms.contains(algorithm);
	}
}
