package com.fennoza.protocol.configuration;

public class VersionCompare
{
	public static final String VERSION_PATTERN = "\\d+.\\d{1,2}.\\d{1,2}";
	
	/**
	 * Returns false only for a null role. A null version, a role other than the four listed, or an
	 * empty minimum all pass.
	 */
	public static boolean isVersionOK(String role, String version)
	{
		if (role == null)
		{
			return false;
		}
		
		String min_version = getMinimumVersion(role, version);
		if (min_version.length() == 0)
		{
			return true;
		}
		
		int idx = -1;
		// Text up to and including the first " - " is dropped before comparing, so "Name - 6.2.1"
		// is checked as "6.2.1".
		if ((idx = version.indexOf(" - ")) >= 0) { version = version.substring(idx + 3, version.length()); }
		
		return (compareVersions(version, min_version) >= 0); 
	}
	
	private static String getMinimumVersion(String role, String version)
	{
		if ((role == null) || (version == null))
		{
			return "";
		}
		
		// Roles match without regard to case. The viewer minimum is fixed, while the other
		// minimums come from configuration.
		if (role.equalsIgnoreCase("viewer"))
		{
			return "6.0.0";
		}
		else if (role.equalsIgnoreCase("encoder"))
		{
			return Configuration.getProperty("min_encoder_version");
		}
		else if (role.equalsIgnoreCase("manager"))
		{
			return Configuration.getProperty("min_manager_version");
		}
		else if (role.equalsIgnoreCase("server"))
		{
			return Configuration.getProperty("min_server_version");
		}
		
		// No minimums required for other tools
		return "";
	}

	/**
	 * Returns 1, 0 or -1, and null sorts below any version. Parts compare as numbers, so 6.10.0 is
	 * newer than 6.9.0. Missing or non-numeric parts count as 0, so "6" equals "6.0.0".
	 */
	public static int compareVersions(String version1, String version2)
	{
        // Handle nulls
        if ((version1 == null) && (version2 == null))
        {
            return 0;
        }
        if (version1 == null)
        {
            return -1;
        }
        if (version2 == null)
        {
            return 1;
        }

		if (getMajor(version1) > getMajor(version2)) { return 1; }
		if (getMajor(version1) < getMajor(version2)) { return -1; }
		if (getMinor(version1) > getMinor(version2)) { return 1; }
		if (getMinor(version1) < getMinor(version2)) { return -1; }
		if (getRevision(version1) > getRevision(version2)) { return 1; }
		if (getRevision(version1) < getRevision(version2)) { return -1; }
		
		return 0;
	}
	
	private static int getMajor(String version)
	{
        if (version == null)
		{
			return 0;
		}
		
		// Splits on literal dots. A part such as "3-beta" fails to parse and becomes 0, and the
		// same holds in getMinor and getRevision.
		String v[] = version.split("\\.");
		try
		{
			return (v.length >= 1) ? Integer.parseInt(v[0]) : 0;
		}
		catch (NumberFormatException nfe)
		{
			return 0;
		}
	}

	private static int getMinor(String version)
	{
        if (version == null)
		{
			return 0;
		}
		
		String v[] = version.split("\\.");
		try
		{
			return (v.length >= 2) ? Integer.parseInt(v[1]) : 0;
		}
		catch (NumberFormatException nfe)
		{
			return 0;
		}
	}
	
	private static int getRevision(String version)
	{
        if (version == null)
		{
			return 0;
		}
		
		String v[] = version.split("\\.");
		try
		{
			return (v.length >= 3) ? Integer.parseInt(v[2]) : 0;
		}
		catch (NumberFormatException nfe)
		{
			return 0;
		}
	}

    /**
     * Converts a three-part version string to a number to make version comparisons easier.
     * Allows two digits for both the minor and patch numbers, so cannot handle numbers higher than 99.
     *
     * @param version A version string of the form a.b.c
     * @return A version number that increases with the major number first, then the minor number, then the patch number,
     * so that version "x.y.z" will be greater than "a.b.c" if x > a, or x == a and y > b, or x == a and y == b and z > c
     */
    public static int versionToNumber(String version)
    {
        final String[] bits = version.split("\\.");
        if (bits.length != 3)
        {
            throw new IllegalArgumentException("Bad version number: " + version);
        }
        // Example: 7.1.87 gives 70000 + 100 + 87 = 70187. More or fewer than three parts throw
        // IllegalArgumentException, and a non-numeric part throws NumberFormatException.
        final int major = Integer.parseInt(bits[0]) * 10000;
        final int minor = Integer.parseInt(bits[1]) * 100;
        final int patch = Integer.parseInt(bits[2]);

        return major + minor + patch;
    }

    /**
     * Does this product have encryption released? Accepts either normal or no-crypto versions.
     *
     * @param version Product version string
     * @return true iff no-crypto version
     */
    public static boolean isNoCrypto(String version)
    {
        return isNoCryptoRevision(getRevision(version));
    }

    /**
     * Does this product have encryption released? Accepts nocrypto revision.
     *
     * @param revision Product version string revision block
     * @return true iff no-crypto revision
     */
    private static boolean isNoCryptoRevision(int revision)
    {
        // Revisions of 80 and above mark no-crypto builds. A null or unparseable version has
        // revision 0, so it is never one.
        return revision >= 80;
    }

    /**
     * Takes a version that may have encryption and converts its version to a pre-nocrypto version number.
     * e.g.  7.1.7 => 7.1.7     7.1.87 => 7.1.7
     *
     * @param version The version number of the release
     * @return A three-part pre-nocrypto version string
     */
    public static String convertFromNoCrypto(String version)
    {
        final int revision = getRevision(version);
        if (!isNoCryptoRevision(revision))
        {
            // This is a non-nocrypto version, so just normalise it.
            return VersionCompare.normaliseVersion(version);
        }
        else
        {
            final int major = getMajor(version);
            final int minor = getMinor(version);

            // Removes the 80 offset, so 7.1.87 becomes 7.1.7. Major and minor pass through as
            // parsed, with non-numeric parts as 0.
            return major + "." + minor + "." + (revision - 80);
        }
    }

    /**
     * Rewrites the version number in the a.b.c format, using 0 for missing or non-numeric parts.
     * @param version A version number string
     * @return The version number in the a.b.c format
     */
    public static String normaliseVersion(String version)
    {
        return String.format("%d.%d.%d", getMajor(version), getMinor(version), getRevision(version));
    }
}
