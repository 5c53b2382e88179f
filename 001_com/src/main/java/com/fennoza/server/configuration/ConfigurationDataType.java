package com.fennoza.server.configuration;

/**
 * Defines the data types used in configuration definitions
 */
public enum ConfigurationDataType {
	STRING,
	NUMBER,
	BOOLEAN,
	TIMERANGE_LIST,
	COMPOSITE,
	COMPOSITE_LIST,
	STRING_LIST,
	STRING_MAP,
	HEX_STRING,
	SIMPLE_DATE
}
