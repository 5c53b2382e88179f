package com.fennoza.utils.firmware;

/**
 * Status codes for firmware package handling
 */
public enum FirmwareStatus {
	/*--- Successful operations */
	OK,

	/*--- Errors */
	ENCODER_NOT_FOUND,
	FIRMWARE_NOT_FOUND,
	CRYPTO_CONFLICT,
	/**
	 * Catch-all for failures that have no specific constant.
	 */
	ERROR
}
