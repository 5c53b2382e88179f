package com.fennoza.server.security;

import com.fennoza.utils.logger.Slf4jLoggerManager;

public class FipsModuleLoader {

	/**
	 * Loads the FIPS module. This build does not support FIPS and only logs that.
	 *
	 * @return Always true.
	 */
	public static boolean load() {
		Slf4jLoggerManager.getSystemLogger().info("FIPS not supported.");
		// True lets startup go on, even though no module is loaded.
		return true;
	}

	/**
	 * Checks if this is a FIPS build.
	 *
	 * @return Always false.
	 */
	public static boolean isFipsBuild() {
		return false;
	}
}
