/*
 * Lists the supported encryption algorithms. Each entry records its exact wire name (used by
 * forName and toString), whether it needs a runtime that accepts AES-256 keys, whether it counts
 * as FIPS compliant, and a display name. The four V4 entries are the FIPS-compliant ones; the four
 * V3 entries are not.
 */
package com.fennoza.protocol.security.crypto.evbasiccrypto;

import java.security.NoSuchAlgorithmException;

public enum Algorithm {

	EV_AES_V4_256_GMAC("EV_AES_V4_256_GMAC", true, true, "AES-GCM 256 (V4)"),
	EV_AES_V4_256_SHA256("EV_AES_V4_256_SHA256", true, true, "AES-CTR 256 (V4)"),
	EV_AES_V4_128_GMAC("EV_AES_V4_128_GMAC", false, true, "AES-GCM 128 (V4)"),
	EV_AES_V4_128_SHA256("EV_AES_V4_128_SHA256", false, true, "AES-CTR 128 (V4)"),
	EV_AES_V3_256("EV_AES_V3_256", true, false, "AES 256 (V3)"),
	EV_AES_V3_128("EV_AES_V3_128", false, false, "AES 128 (V3)"),
	EV_AES_V3_256_NO_AUTH("EV_AES_V3_256_NO_AUTH", true, false, "AES 256 (V3) No Auth"),
	EV_AES_V3_128_NO_AUTH("EV_AES_V3_128_NO_AUTH", false, false, "AES 128 (V3) No Auth");

	public final String name;
	public final boolean requiresAES256;
	public final boolean fipsCompliant;
	private String friendlyName;

	Algorithm(String name, boolean requiresAes256, boolean fipsCompliant, String friendlyName) {
		this.name = name;
		this.requiresAES256 = requiresAes256;
		this.fipsCompliant = fipsCompliant;
		this.friendlyName = friendlyName;
	}

	public String toString() {
		return name;
	}

	/**
	 * Find an algorithm by name
	 * @param name The name of the algorithm
	 * @return an Algorithm instance
	 * @throws NoSuchAlgorithmException Thrown if the algorithm can't be found
	 */
	public static Algorithm forName(String name) throws NoSuchAlgorithmException {
		// Walks every constant and compares the stored name exactly and case-sensitively, so
		// "ev_aes_v3_128" matches nothing and reaches the throw.
		for (Algorithm a : values()) {
			if (a.name.equals(name)) {
				return a;
			}
		}
		throw new NoSuchAlgorithmException(String.format("Algorithm %s is unknown.", name));
	}


	/**
	 * True for all four V3 entries, because old crypto here just means not FIPS compliant.
	 */
	public boolean isOldCrypto(){
		return ! this.fipsCompliant;
	}

	public String getFriendlyName() {
		return friendlyName;
	}
}
