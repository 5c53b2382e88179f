package com.fennoza.server.webservices.rest;

/**
 * List of all param used in request to rest api to prevent from misspelling
 */
public class RestParamConstants {
	
	public static final String ENCODER_NAME = "encoderName";

	public static final String ENCODER_UUID = "encoderUUID";

	public static final String STREAM_UUID = "streamUUID";

	public static final String FIRMWARE_FILE = "firmwareName";

	public static final String ACTION = "action";

	public static final String POLICY_TYPE = "type";
	
	public static final String POLICY_ID = "policy_id";
	
	public static final String CHANNEL_ID = "channel_id";
	
	public static final String FLATTEN = "flatten";

	private RestParamConstants() {
		/**
		 * Private Constructor for a utility class
		 */
	}
}
