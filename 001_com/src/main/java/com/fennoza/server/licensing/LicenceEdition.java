package com.fennoza.server.licensing;

import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.rlm.Product;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * Enumeration of the managed licence editions
 */
@JsonSerialize(using = LicenceEditionSerializer.class)
public enum LicenceEdition
{
	/**
	 * The five numbers are, in order: licenceCount, maxLicencesPerDevice, minFrameStep, maxHeight,
	 * safeZone2d. UNLICENSED has no product and is the fallback for fromNames and fromTypes.
	 */
	UNLICENSED(LicenceClass.UNLICENSED,  LicenceLevel.NOT_REQUIRED, null,
			"Select a licence appropriate for the encoder.","",
			0, 0, 0, 0,0,
			new LicenceFeature[] {}),

	/**
	 * fromNames and fromTypes return the first matching constant, so each class and level pair
	 * should appear only once. This edition limits height to 576 with frame step 4. Its empty
	 * feature list sets every feature setting to false.
	 */
	EDGVIS_LITE(LicenceClass.EDGEVIS, LicenceLevel.LITE, Product.EDGEVIS_LITE,
			"Suitable for IP Series and Q Series encoders.", "",
			1, 32, 4, 576, 0,
			new LicenceFeature[] {}),

	EDGEVIS_ENHANCED(LicenceClass.EDGEVIS, LicenceLevel.ENHANCED, Product.EDGEVIS_ENHANCED,
			"Suitable for IP Series and Q Series encoders.","",
			1, 32, 0, 1080,0,
			new LicenceFeature[] {
				LicenceFeature.DYNAMIC_LOCATION,
				LicenceFeature.AREA_OF_INTEREST,
				LicenceFeature.ARCHIVE_RECORD,
				LicenceFeature.FULL_RESOLUTION,
				LicenceFeature.AUDIO,
				LicenceFeature.ALARMS,
				LicenceFeature.SECURE_CONNECT
			}),

	EDGEVIS_ENTERPRISE(LicenceClass.EDGEVIS, LicenceLevel.ENTERPRISE, Product.EDGEVIS_ENTERPRISE,
			"Suitable for IP Series and Q Series encoders.","",
			1, 32, 0, 1080, 0,
			new LicenceFeature[] {
				LicenceFeature.DYNAMIC_LOCATION,
				LicenceFeature.AREA_OF_INTEREST,
				LicenceFeature.ARCHIVE_RECORD,
				LicenceFeature.FULL_RESOLUTION,
				LicenceFeature.AUDIO,
				LicenceFeature.ALARMS,
				LicenceFeature.SECURE_CONNECT,
				LicenceFeature.CENTRAL_RECORD_KEY
			}),

	/**
	 * Mobile and specialist allow 1 licence per device, where the EDGEVIS editions allow 32.
	 */
	EDGEVIS_MOBILE(LicenceClass.EDGEVIS_MOBILE, LicenceLevel.NOT_REQUIRED, Product.EDGEVIS_MOBILE,
			"Suitable for Android and iOS mobile encoders.", "",
			1, 1, 0, 1080, 0,
			new LicenceFeature[] {
					LicenceFeature.DYNAMIC_LOCATION,
					LicenceFeature.AREA_OF_INTEREST,
					LicenceFeature.FULL_RESOLUTION,
					LicenceFeature.AUDIO,
					LicenceFeature.ALARMS
			}),

	EDGEVIS_SPECIALIST(LicenceClass.EDGEVIS_SPECIALIST, LicenceLevel.NOT_REQUIRED,Product.EDGEVIS_SPECIALIST,
			"Suitable for R Series, S Series and all other TVI encoders.", "",
			1, 1, 0, 1080, 0,
			new LicenceFeature[] {
					LicenceFeature.DYNAMIC_LOCATION,
					LicenceFeature.AREA_OF_INTEREST,
					LicenceFeature.ARCHIVE_RECORD,
					LicenceFeature.FULL_RESOLUTION,
					LicenceFeature.AUDIO,
					LicenceFeature.ALARMS,
					LicenceFeature.SECURE_CONNECT
			});

	/*
	 * Each licence has a unique identifier. This is the combination of the licence class key and licence level key,
	 * separated by an underscore, except where no level is required and the underscore and level key are omitted.
	 */
	@NotNull private final LicenceClass licenceClass;
	@NotNull private final LicenceLevel level;
	private final Product product;
	private final int licenceCount;
	private final int maxLicencesPerDevice;
	/**
	 * Defines the minimum "step" value applicable to Frame Resolution capabilities
	 */
	private final int minFrameStep;

	/**
	 * Defines the maximum height applicable to resolution capabilities
	 */
	private final int maxHeight;

	/**
	 * The "safezone2d" setting, always 0
	 */
	private final int safeZone2d;

	/**
	 * Defines the capabilities included in the licence
	 */
	private final Set<LicenceFeature> features;

	private final Set<String> featureKeys;

	private final String identifier;

	private final String displayName;

	private final String shortDescription;

	private final String longDescription;

	private final Map<String, String> settings;

	// Private constructor used to define each static Licence entry
	private LicenceEdition(
			LicenceClass licenceClass,
			LicenceLevel level,
			Product product,
			String shortDescription,
			String longDescription,
			final int licenceCount,
			final int maxLicencesPerDevice,
			final int minFrameStep,
			final int maxHeight,
			final int safeZone2d,
			LicenceFeature[] features
			)
	{
		this.licenceClass = licenceClass;
		this.level = level;
		this.product = product;
		this.licenceCount = licenceCount;
		this.maxLicencesPerDevice = maxLicencesPerDevice;
		this.minFrameStep = minFrameStep;
		this.maxHeight = maxHeight;
		this.safeZone2d = 0;

		// The identifier is the class key, plus "_" and the level key unless the level is
		// NOT_REQUIRED. For example, EDGEVIS_MOBILE's identifier is just "mobile". The display
		// name likewise appends the level name after a space.
		String id = this.licenceClass.getKey();
		String name = this.licenceClass.getClassName();

		if (this.level != LicenceLevel.NOT_REQUIRED) {
			id += "_" + this.level.getKey();
			name += " " + this.level.getLevelName();
		}

		this.identifier = id;
		this.displayName = name;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;

		// Copied into a new set, so later changes to the constant's array cannot reach it.
		this.features = new HashSet<>();
		this.features.addAll(Arrays.asList(features));

		// Feature settings are built first, so the fixed keys added below overwrite any feature
		// key of the same name.
		Map<String,String> map = buildSettings(this.features);
		this.featureKeys = collectFeatureKeys(this.features);

		/*
		Add the minimum frame-rate step
		 */
		map.put("min_frame_step", String.valueOf(this.minFrameStep));

		/*
		Add the maximum height for the resolution
		 */
		map.put("max_height", String.valueOf(this.maxHeight));

		/*
		Add the safe zone 2D
		 */
		map.put("safezone2d", String.valueOf(this.safeZone2d));

		/*
		External camera support is always 'false'
		 */
		map.put("external_camera", "false");

		this.settings = Collections.unmodifiableMap(map);
	}

	/**
	 * A feature may contribute several aliases. All of them become keys accepted by
	 * Licence.hasFeature.
	 */
	private static Set<String> collectFeatureKeys(final Set<LicenceFeature> features)
	{
		Set<String> keys = new HashSet<>();
		for(LicenceFeature feature : features)
			keys.addAll(Arrays.asList(feature.aliases));
		return Collections.unmodifiableSet(keys);
	}

	private static Map<String, String> buildSettings(Set<LicenceFeature> features) {
		Map<String, String> settings = new HashMap<>();

		// Every known feature gets a setting - all not in features are set to false
		for(LicenceFeature feature : LicenceFeature.getAll())
		{
			String value = String.valueOf(features.contains( feature ));
			settings.put(feature.key, value);
		}
		return settings;
	}

	public final LicenceClass getLicenceClass() { return licenceClass; }
	public final LicenceLevel getLevel() { return level;}

	public final Product getProduct() { return this.product; }

	/**
	 * A null level and NOT_REQUIRED count as equal on either side. Otherwise the class and level
	 * must both match.
	 */
	private boolean matches(LicenceClass licenceClass, LicenceLevel level)
	{
		if (!this.licenceClass.equals( licenceClass ))
		{	// Early return - licence classes only match to themselves
			return false;
		}

		// If both the same, just return true
		if (this.level == null && level == null)
			return true;

		// If this level is null and the provided one is not required, call this correct
		if (this.level == null && level == LicenceLevel.NOT_REQUIRED)
			return true;

		// If this level is not required and the provided one is null, call this correct
		if (this.level == LicenceLevel.NOT_REQUIRED && level == null)
			return true;

		// Otherwise the levels must be equal
		return this.level.equals( level );
	}

	/**
	 * Defines minimum "step" value applicable to Frame Resolution capabilities
	 */
	public final int getMinFrameStep()
	{
		return this.minFrameStep;
	}


	/**
	 * Defines the maximum height applicable to resolution capabilities
	 */
	public final int getMaxHeight()
	{
		return this.maxHeight;
	}

	/**
	 * Defines the capabilities included in the licence
	 */
	public final Set<String> getFeatureKeys() { return this.featureKeys; }

	public final Set<LicenceFeature> getFeatures() { return Collections.unmodifiableSet( this.features ); }

	/**
	 * Checks licence class and level to determine if these are matched
	 */
	public static LicenceEdition fromNames(final String classKey , final String levelKey)
	{
		LicenceClass licenceClass = LicenceClass.fromKey( classKey );
		if (licenceClass == null)
			throw new IllegalArgumentException( "LicenceClass must be specified" );

		LicenceLevel level = LicenceLevel.fromKey( levelKey );

		for(LicenceEdition edition : LicenceEdition.values())
			if (edition.matches(licenceClass, level))
				return edition;

		// Unsupported combinations fall back to UNLICENSED rather than throwing
		Slf4jLoggerManager.getSystemLogger()
				.warn("Unsupported licenceClass/licenceLevel combination: {} {}", licenceClass, level);

		return UNLICENSED;
	}

	/**
	 * Checks licence class and level to determine if these are matched
	 */
	public static LicenceEdition fromTypes(final LicenceClass licenceClass, final LicenceLevel level)
	{
		for(LicenceEdition edition : LicenceEdition.values())
			if (edition.matches(licenceClass, level))
				return edition;

		// Unsupported combinations fall back to UNLICENSED rather than throwing
		Slf4jLoggerManager.getSystemLogger()
				.warn(String.format("Unsupported licenceClass/licenceLevel combination: %s %s", licenceClass, level));

		return UNLICENSED;
	}

	/**
	 * @see Object#toString()
	 */
	public final String toString()
	{
		// Null guards matter for product, which is null for UNLICENSED.
		return String.format("licence: %s %s %s", licenceClass == null ? "(null)":licenceClass.name(),
														 level == null ? "(null)":level.name(),
														 product == null ? "(null)":product.name());
	}

	public final String getIdentifier() { return this.identifier; }
	public final String getDisplayName() { return this.displayName; }
	public final int getLicenceCount() { return licenceCount; }
	public final int getMaxLicencesPerDevice() { return maxLicencesPerDevice; }
	public final String getShortDescription() { return this.shortDescription; }
	public final String getLongDescription() { return this.longDescription; }

	public final Map<String, String> getSettings() {
		return settings;
	}

	/**
	 * Each call returns a new array that the caller may modify without affecting other callers.
	 */
	public static LicenceEdition[] copyValues() {
		return values().clone();
	}
}
