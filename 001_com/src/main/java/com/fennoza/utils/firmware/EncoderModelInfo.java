/*
 * Collects the known encoder model codes and maps a model code to the product name shown to users.
 * modelToProductName switches on the code: four renamed codes map to new names, "SD Minicam" maps
 * to an empty string, and any other code is returned unchanged. For example, "OXNA" gives
 * "SD-R500" and "C300" gives "C300". InfoFileInput uses it to fill in a missing product name.
 * Because the switch is on a String, a null model throws NullPointerException.
 */
package com.fennoza.utils.firmware;

/**
 * Collection of known Encoder model descriptions.
 */
public class EncoderModelInfo {
	public static final String ENCODER_MODEL_C200 = "C200";
	public static final String ENCODER_MODEL_C300 = "C300";
	public static final String ENCODER_MODEL_R300 = "R300";
	public static final String ENCODER_MODEL_C310 = "C310";
	public static final String ENCODER_MODEL_I200 = "I200";
	public static final String ENCODER_MODEL_I300 = "I300";
	public static final String ENCODER_MODEL_M350 = "M350";
	public static final String ENCODER_MODEL_S200 = "S200";
	public static final String ENCODER_MODEL_S400 = "S400";
	public static final String ENCODER_MODEL_R400 = "R400";
	public static final String ENCODER_MODEL_HDS600 = "HDS600";
	public static final String ENCODER_MODEL_HDR700 = "HDR700";
	public static final String ENCODER_MODEL_MINICAM = "MINICAM";
	public static final String ENCODER_MODEL_SD_MINICAM = "SD Minicam";
	public static final String ENCODER_MODEL_U500 = "U500";
	public static final String ENCODER_MODEL_OXNA = "OXNA";
	public static final String ENCODER_MODEL_SKYE = "SKYE";

	/**
	 * Convert a model description to human-readable version
	 */
	public static String modelToProductName(String model) {
		switch(model) {
			// specially handle renamed models:
			case ENCODER_MODEL_HDS600:
				return "HD-S600";
			case ENCODER_MODEL_HDR700:
				return "HD-R700";
			case ENCODER_MODEL_OXNA:
				return "SD-R500";
			case ENCODER_MODEL_MINICAM:
				return "SD-Q600";
			case ENCODER_MODEL_SD_MINICAM:
				// An empty result leaves the product name empty when InfoFileInput fills in a
				// missing name.
				return "";
			default:
				return model;
		}
	}
}
