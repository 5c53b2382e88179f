/*
 * Parses the running JVM's java.version property into four integers and checks them against a
 * requested minimum by packing both into single numbers.
 */
package com.fennoza.utils.configuration;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.StringTokenizer;

public class VersionCheck 
{
	private String version;
	private int iMajor = 0;
	private int iMinor = 0;
	private int iRevision = 0;
	private int iUpdate = 0;
	
    public VersionCheck()
    {
        version = System.getProperty("java.version");
        String major = "0";
        String minor = "0";
        String revision = "0";
        String update = "0";
        // Dots, underscores and hyphens all separate parts; only the first four tokens are read,
        // and missing ones stay 0. Example: 2.3.4_5 gives 2, 3, 4 and 5.
        StringTokenizer st = new StringTokenizer(version, "._-");
        if (st.hasMoreTokens() == true) 
        {
           major = st.nextToken();
           
        }
        if (st.hasMoreTokens() == true) 
        {
           minor = st.nextToken();
           
        }
        if (st.hasMoreTokens() == true) 
        {
           revision = st.nextToken();
           
        }
        if (st.hasMoreTokens() == true) 
        {
           update = st.nextToken();
           
        } 
        // A non-numeric token leaves that part at 0 instead of failing construction.
        try
        {
        	iMajor = Integer.valueOf(major).intValue();
        }
        catch (java.lang.NumberFormatException e) 
        {
        	//do nothing
        }
        try
        {
        	iMinor = Integer.valueOf(minor).intValue();
        }
        catch (java.lang.NumberFormatException e) 
        {
        	//do nothing
        }
        try
        {
        	iRevision = Integer.valueOf(revision).intValue();
        }
        catch (java.lang.NumberFormatException e) 
        {
        	//do nothing
        }
        try
        {
        	iUpdate  = Integer.valueOf(update).intValue();
        }
        catch (java.lang.NumberFormatException e) 
        {
        	//do nothing
        }
	}	

	public boolean isAtLeastVersion(int major, int minor)
	{
		return isAtLeastVersion(major,minor,0,0);
	}	
	
	public boolean isAtLeastVersion(int major, int minor, int revision)
	{
		return isAtLeastVersion(major,minor,revision,0);
	}
	
	public boolean isAtLeastVersion(int major, int minor, int revision, int update)
	{
		// Parts are weighted 1000000, 10000, 100 and 1, so 2.3.4_5 packs to 2030405; ordering
		// holds only while minor, revision and update each stay below 100.
		int i_desired_version  =(major*1000000)+(minor*10000)+(revision*100)+update;
		int i_current_version  =(iMajor*1000000)+(iMinor*10000)+(iRevision*100)+iUpdate;
		Slf4jLoggerManager.getSystemLogger().debug("Version Check - Desired : "+i_desired_version+" current: "+i_current_version);
		return (i_desired_version <= i_current_version);
	}
		
	
	public String getVendor()
	{
		// Read from the system property on each call, unlike the parsed version.
		return System.getProperty("java.vendor");
	}
	
	public String getVersion()
	{
		// Built from the parsed parts, so unparsable parts show as 0.
		return iMajor+"."+iMinor+"."+iRevision+" (Update "+iUpdate+")";
	}		
}
