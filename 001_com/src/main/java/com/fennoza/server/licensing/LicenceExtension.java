/*
 * Defines the extensions a licence edition can carry. Each has a product, a per-device licence
 * cap, the edition keys it may be added to and the feature names it unlocks. Once the constants
 * exist, a static block indexes them by edition key and by their own key. LicenceManager relies on
 * these lookups and products when it checks and counts extension assignments.
 */
package com.fennoza.server.licensing;

import com.fennoza.utils.rlm.Product;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@JsonSerialize(using = LicenceExtensionSerializer.class)
public enum LicenceExtension {
	/**
	 * A cap of 0 means no per-device limit, because assignLicence only checks counts against caps
	 * above zero.
	 */
	SAFEZONE_2D(
			"safezone2d",
			Product.EXTENSION_SAFEZONE_2D,
			0,
			Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
					buildFeatureKey(LicenceClass.EDGEVIS, LicenceLevel.ENTERPRISE),
					buildFeatureKey(LicenceClass.EDGEVIS, LicenceLevel.ENHANCED),
					buildFeatureKey(LicenceClass.EDGEVIS_SPECIALIST, LicenceLevel.NOT_REQUIRED)
			))),
			Collections.singleton("safezone_2d")
	),
	EXTERNAL_CAMERA(
			"external_camera",
			Product.EXTENSION_EXTERNAL_CAMERA,
			1,
			Collections.singleton(buildFeatureKey(LicenceClass.EDGEVIS_MOBILE, LicenceLevel.NOT_REQUIRED)),
			Collections.emptySet()
	),
	EDGE_RECORDING(
			"archive_record",
			Product.EXTENSION_EDGE_RECORDING,
			1,
			Collections.singleton(buildFeatureKey(LicenceClass.EDGEVIS_MOBILE, LicenceLevel.NOT_REQUIRED)),
			new HashSet<>(Arrays.asList(
					"archive_record",
					"start_stop_archiving",
					"view_archive",
					"archive_download",
					"archive_bookmarks",
					"integrated_archiving",
					"external_archiving",
					"gop_download"
			))
	);

	/**
	 * Extensions by the identifier of each licence edition that supports them
	 */
	private static Map<String, List<LicenceExtension>> extensionsByName = new HashMap<>();

	/**
	 * Extension instances by key
	 */
	private static Map<String, LicenceExtension> extensionsByKey = new HashMap<>();

	static {
		// This runs after every constant is built, so each extension is appended under each of its
		// edition keys in declaration order. For example, the EDGEVIS_MOBILE class key maps to
		// [EXTERNAL_CAMERA, EDGE_RECORDING].
		for (final LicenceExtension extension : getAll()) {
			for (String featureName : extension.supportedEditionKeys) {
				extensionsByName.computeIfAbsent(featureName, name -> new LinkedList<>()).add(extension);
			}
			extensionsByKey.put(extension.getKey(), extension);
		}
	}

	private final Product product;
	private final int maxLicences;
	private final Set<String> supportedEditionKeys;
	private final Set<String> supportedFeatures;
	private final String displayName;
	private final String key;

	LicenceExtension(String key, Product product, int maxLicences, Set<String> supportedEditionKeys, Set<String> supportedFeatures) {
		this.key = key;
		this.product = product;
		this.maxLicences = maxLicences;
		this.supportedEditionKeys = supportedEditionKeys;
		this.supportedFeatures = supportedFeatures;
		// The display name is read once per constant while the enum loads, and a missing bundle or
		// key throws MissingResourceException.
		this.displayName = ResourceBundle.getBundle("licence_resources").getString(product.getName());
	}

	public static LicenceExtension[] getAll() {
		return values().clone();
	}

	/**
	 * Joins the class key and the level key with an underscore, so ENTERPRISE appends
	 * "_enterprise". NOT_REQUIRED leaves the class key alone.
	 */
	@NotNull
	private static String buildFeatureKey(LicenceClass licenceClass, LicenceLevel level) {
		var featureKey = licenceClass.getKey();
		if (level != LicenceLevel.NOT_REQUIRED) {
			featureKey += "_" + level.getKey();
		}
		return featureKey;
	}

	public final Product getProduct() {
		return product;
	}

	public final boolean supports(LicenceEdition licenceEdition) {
		// An edition matches only if its identifier exactly equals one of the strings built by
		// buildFeatureKey.
		return this.supportedEditionKeys.contains(licenceEdition.getIdentifier());
	}

	public final int getMaxLicences() {
		return maxLicences;
	}

	public final boolean isSwitchedExtension() {
		// SAFEZONE_2D has a cap of 0, so it is not switched.
		return maxLicences == 1;
	}

	public final String getDisplayName() {
		return this.displayName;
	}

	public static LicenceExtension findByKey(final String key) {
		// Keys differ from constant names: "archive_record" finds EDGE_RECORDING, and an unknown
		// key returns null.
		return extensionsByKey.get(key);
	}

	public static List<String> extensionNamesFor(LicenceEdition licenceEdition) {
		// An edition with no extensions has no map entry, so it gets the empty list.
		List<LicenceExtension> extensions = extensionsByName.get(licenceEdition.getIdentifier());
		if (extensions != null) {
			return extensions.stream().map(LicenceExtension::getKey).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	public final String getKey() {
		return key;
	}

	public final Set<String> getSupportedFeatures() {
		return supportedFeatures;
	}
}
