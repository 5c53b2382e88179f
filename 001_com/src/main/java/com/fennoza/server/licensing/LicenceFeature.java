package com.fennoza.server.licensing;

/**
 * An Enumerator for the features the licence manager supports
 */
public enum LicenceFeature {
	/**
	 * The first argument is the key; the rest are aliases, stored as given in the varargs array.
	 */
	DYNAMIC_LOCATION("dynamic_location",
			"gps_location"
	),
	AREA_OF_INTEREST("aoi",
			"area_of_interest"
	),
	/**
	 * Here the key is also the first alias.
	 */
	ARCHIVE_RECORD(
			"archive_record",
			"start_stop_archiving",
			"view_archive",
			"archive_download",
			"archive_bookmarks",
			"integrated_archiving",
			"external_archiving",
			"gop_download"
	),
	FULL_RESOLUTION(
			"full_res",
			"full_resolution"
	),
	AUDIO(
			"audio",
			"audio"
	),
	ALARMS(
			"alarms",
			"alarm_rules"
	),
	SECURE_CONNECT(
			"secure_connect",
			"secure_connect"
	),
	CENTRAL_RECORD_KEY(
			"central_record_key",
			"central_record_key"
	),
	SAFEZONE_2D(
			"safezone2d",
			"safezone_2d"
	);

	/**
	 * The key of this licence feature
	 */
	public final String key;
	/**
	 * the names of the features covered by this licence feature
	 */
	public final String[] aliases;

	public static LicenceFeature[] getAll() {
		return values().clone();
	}

	/**
	 * The aliases array is public and stored without a copy, so any change to it is seen
	 * everywhere, including in SupportedFeatures.
	 */
	LicenceFeature(final String key, final String... aliases) {
		this.key = key;
		this.aliases = aliases;
	}
}
