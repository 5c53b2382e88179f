/*
 * Gathers the aliases of all LicenceFeature constants, but not their keys, into one unmodifiable
 * set built once at class load.
 */
package com.fennoza.server.licensing;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SupportedFeatures {
	private static Set<String> features;

	static {
		Set<String> supportedFeatures = new HashSet<>();
		for (LicenceFeature feature : LicenceFeature.getAll()) {
			supportedFeatures.addAll(Arrays.asList(feature.aliases));
		}
		features = Collections.unmodifiableSet(supportedFeatures);
	}

	public static Set<String> getFeatures() {
		return features;
	}
}
