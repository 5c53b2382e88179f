/*
 * Returns fixed build metadata held in constants. The version string is split at its first hyphen
 * only, because the split limit is 2. getVersion gives the part before the hyphen, and
 * getReleaseQualifier gives the part after it, or an empty string when there is none. For example,
 * "2.1-beta-3" would give "2.1" and "beta-3".
 */
package com.fennoza.server.configuration;

public class VersionInfo
{
	private static final String[] VERSION = "8.0.1".split("-", 2);
	private static final String RELEASE_DATE = "01/11/2020";
	private static final String GIT_REV = "remotes/origin/release-8.0-0-gf39f033a2-modified";
	private static final String BUILD_NUMBER = "58";

	private static final String DISABLE_LEGACY_ENCRYPTION = "false";

	public static String getVersion()
	{
		return VERSION[0];
	}

	public static String getReleaseQualifier()
	{
		if(VERSION.length > 1)
		{
			return VERSION[1];
		}
		else 
		{
			return "";
		}
	}
	
	public static String getReleaseDate()
	{
		return RELEASE_DATE;
	}
	
	public static String getGitRev()
	{
		return GIT_REV;
	}
	
	public static String getBuildNumber()
	{
		return BUILD_NUMBER;
	}

  public static String getServerFeatures() {
    return "DEVICE_PASSWORD";
  }

  /**
   * Boolean.parseBoolean returns true only for "true", ignoring case; any other text gives false.
   */
  public static boolean getDisableLegacyCryptoDefault() {
		return Boolean.parseBoolean(DISABLE_LEGACY_ENCRYPTION);
	}

}
