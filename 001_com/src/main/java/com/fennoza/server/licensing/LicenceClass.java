package com.fennoza.server.licensing;

import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration of the licence classes
 *
 * For each there should be a corresponding entry in licence_resources.properties so that
 * the className can be obtained.
 *
 */
public enum LicenceClass
{
	EDGEVIS("edgevis", LicenceLevel.ENHANCED, false),
	EDGEVIS_MOBILE("mobile", LicenceLevel.NOT_REQUIRED, true),
	EDGEVIS_SPECIALIST("specialist", LicenceLevel.NOT_REQUIRED, true),
	UNLICENSED("unlicensed", LicenceLevel.NOT_REQUIRED, false);

	private final String key;

	private final String className;

	private final LicenceLevel level;

	private final boolean multiple;

	/**
	 * Each constant reads licence_resources while the enum initialises. A missing bundle or key
	 * throws and leaves the whole enum unusable.
	 */
	LicenceClass(String key, LicenceLevel level, boolean multiple)
	{
		this.key = key;
		ResourceBundle bundle = ResourceBundle.getBundle("licence_resources");
		this.className = bundle.getString(key + "_class");
		this.level = level;
		this.multiple = multiple;
	}

	/**
	 * @return the enumeration key - this is used throughout the Licence APIs
	 */
	public final String getKey() { return key; }

	/**
	 * @return the class name string read from licence_resources
	 */
	public final String getClassName() { return className; }


	/**
	 * Returns the enumeration matching the supplied key, or null if not matching
	 */
	public static LicenceClass fromKey(String key)
	{
		// Matching is exact and case-sensitive. A null key matches nothing, because no constant
		// has a null key.
		for(LicenceClass value : values() )
			if (StringUtils.equals(value.key, key))
				return value;
		return null;
	}

	/**
	 * Returns the enumeration matching the supplied class name, or null if not matching
	 */
	public static LicenceClass fromClassName(String className)
	{
		for(LicenceClass value : values() )
			if (StringUtils.equals(value.className, className))
				return value;
		return null;
	}

	public final String toString() { return key; }

	public final LicenceEdition getEdition() {
		// Resolves through the class's own default level, e.g. EDGEVIS gives the ENHANCED edition.
		return LicenceEdition.fromTypes(this, level);
	}

	public final boolean isMultiple() { return multiple; }
}
