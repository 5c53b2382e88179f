/*
 * Tells complete config files from patches; parse matches the constant names, ignoring case, and
 * returns null when none matches.
 */
package com.fennoza.server.encoders;

enum ConfigFileType {
	COMPLETE("complete"),
	PATCH("patch");

	private final String name;

	private ConfigFileType(String name) {
		this.name = name;
	}

	public static ConfigFileType parse(String str) {
		for (ConfigFileType type : values()) {
			if (type.name().equalsIgnoreCase(str)) {
				return type;
			}
		}
		return null;
	}
}
