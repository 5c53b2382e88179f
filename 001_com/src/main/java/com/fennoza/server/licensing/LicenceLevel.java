/*
 * Lists the licence levels, each with a key and a display name read from the licence_resources
 * bundle under the key plus "_level". Levels can be looked up by either string.
 */
package com.fennoza.server.licensing;

import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public enum LicenceLevel {
	LITE("lite"),
	ENHANCED("enhanced"),
	ENTERPRISE("enterprise"),
	NOT_REQUIRED("not_required");

	private final String key;
	private final String levelName;

	private static LicenceLevel[] getAll() {
		return values().clone();
	}

	/**
	 * Constructor - is private
	 *
	 * @param key plain text description of the level
	 */
	LicenceLevel(String key) {
		this.key = key;
		// For example, ENHANCED reads "enhanced_level", and a missing entry throws while the enum
		// loads.
		levelName = ResourceBundle.getBundle("licence_resources").getString(this.key + "_level");
	}

	public final String getKey() {
		return key;
	}

	public final String getLevelName() {
		return levelName;
	}

	/**
	 * A linear search with null-safe comparison; when nothing matches, including a null key, it
	 * returns null instead of throwing.
	 */
	public static LicenceLevel fromKey(final String key) {
		for (LicenceLevel licenceLevel : getAll()) {
			if (StringUtils.equals(licenceLevel.key, key)) {
				return licenceLevel;
			}
		}
		return null;
	}

	public static LicenceLevel fromLevelName(final String levelName) {
		for (LicenceLevel licenceLevel : getAll()) {
			if (StringUtils.equals(licenceLevel.levelName, levelName)) {
				return licenceLevel;
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		return getKey();
	}
}
