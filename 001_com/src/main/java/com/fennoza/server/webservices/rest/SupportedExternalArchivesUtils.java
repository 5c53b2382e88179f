/*
 * Holds a fixed table of supported external DVR archives and answers lookups against it by
 * manufacturer and model. The exact-match lookups return an entry or its id, giving an empty
 * string or null when nothing matches or an argument is null. The list methods join distinct
 * manufacturer or model names with semicolons. The two predicates build on getArchiveDetails and
 * read the interfaces and numInputs of the matched entry.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.server.webservices.rest.model.archive.ArchiveInfo;

public class SupportedExternalArchivesUtils {

	/**
	 * Each entry's argument order follows the column list in the comment below. The table is
	 * scanned in order and every lookup stops at its first match, so if two rows shared a
	 * manufacturer and model the first would win.
	 */
	private static ArchiveInfo[] EXTERNAL_DVRS = new ArchiveInfo[] {
		// id, manufacturer, model, numInputs, interfaces, notes, firmwareFrom, supportsMultiRecord, supportsSwitch, supportsBulkTransfer, supportReverseSync, supportsRTC, supportsNTP, supportsTimecodeRead, supportsChannelExport, supportsTimecodeWrite
		new ArchiveInfo("TransVuCompact","AD Mobile","TransVu Compact",4,"LAN","Dedicated Micros DVR","3.8.0",false,false,true,false,true,true,true,false,false),
		new ArchiveInfo("Bosch700-8","Bosch","Divar 700-8",8,"LAN","","3.9.8",false,false,false,false,true,false,true,false,true),
		new ArchiveInfo("Bosch700-16","Bosch","Divar 700-16",16,"LAN","","3.9.8",false,false,false,false,true,false,true,false,true),
		new ArchiveInfo("Bosch700-32","Bosch","Divar 700-32",32,"LAN","","3.9.8",false,false,false,false,true,false,true,false,true),
		new ArchiveInfo("SDAdvanced","Dedicated Micros","SD Advanced",16,"LAN","Dedicated Micros DVR","3.8.0",false,false,true,false,true,true,true,false,false),
		new ArchiveInfo("U310-4","Digital Barriers","U310-4",4,"LAN","","4.1.9",false,true,false,false,false,false,false,true,false),
		new ArchiveInfo("FB3","Ovation","FlashBack-3",1,"LAN","","4.1.1",false,true,false,false,false,false,false,false,false),
		new ArchiveInfo("X200-4","Timespace","X200-4",4,"RS232;RS422","","3.0.0",false,true,true,true,false,false,true,false,false),
		new ArchiveInfo("X200-16","Timespace","X200-16",16,"RS232;RS422","","3.0.0",false,true,true,true,false,false,true,false,false),
		new ArchiveInfo("X300-4","Timespace","X300-4",4,"RS232;RS422","","3.8.0",false,true,true,false,false,false,true,false,false),
		new ArchiveInfo("X300-16","Timespace","X300-16",16,"RS232;RS422","","3.8.0",false,true,true,false,false,false,true,false,false),
	};

	public static String getArchiveType(String manufacturer, String model)
	{
		// A null argument and a pair with no match both give the empty string, so callers cannot
		// tell the two cases apart.
		String retValue = "";
		
		// Verify params
		if(manufacturer == null || model == null)
		{
			return retValue;
		}
		
		for(int loop=0; loop < EXTERNAL_DVRS.length; loop++)
		{
			String dvrManufacturer = EXTERNAL_DVRS[loop].manufacturer;
			String dvrModel = EXTERNAL_DVRS[loop].model;
			// Matching is exact and case sensitive on both fields.
			if(manufacturer.equals(dvrManufacturer) && model.equals(dvrModel))
			{
				retValue = EXTERNAL_DVRS[loop].id;
				break;
			}
		}

		return retValue;
	}

	public static String getValidManufacturers()
	{
		// Manufacturers come out in table order, and a manufacturer listed on several rows is
		// added once.
		String result = "";
		
		for(int loop=0; loop < EXTERNAL_DVRS.length; loop++)
		{
			String manufacturer = EXTERNAL_DVRS[loop].manufacturer;
			
			// Only added unique entries
			if(!result.contains(manufacturer))
			{
				if(result.length() > 0)
				{
					result = result +";";
				}
				
				result = result + manufacturer;
			}
		}
		return result;
	}

	public static String getValidModels(String manufacturer)
	{
		String result = "";
		// A null or empty manufacturer yields an empty string rather than every model.
		if(manufacturer == null || manufacturer.isEmpty())
		{
			return result;
		}
		
		for(int loop=0; loop < EXTERNAL_DVRS.length; loop++)
		{
			if(manufacturer.equals("") || (EXTERNAL_DVRS[loop].manufacturer.equals(manufacturer)))
			{
				String model = EXTERNAL_DVRS[loop].model;
			
				// Only added unique entries
				if(!result.contains(model))
				{
					if(result.length() > 0)
					{
						result = result +";";
					}
				
					result = result + model;
				}
			}
		}
		return result;
	}

	public static ArchiveInfo getArchiveDetails(String manufacturer, String model)
	{
		ArchiveInfo retValue = null;
		
		// Verify params
		if(manufacturer == null || model == null)
		{
			return retValue;
		}
		
		for(int loop=0; loop < EXTERNAL_DVRS.length; loop++)
		{
			// Unlike getArchiveType, this returns the table entry itself, so every caller receives
			// the same ArchiveInfo instance for a given pair.
			if((EXTERNAL_DVRS[loop].manufacturer.equals(manufacturer) && (EXTERNAL_DVRS[loop].model.equals(model))))
			{
				retValue = EXTERNAL_DVRS[loop];
				break;
			}
		}

		return retValue;
	}

	public static boolean isArchiveIPOnly(String manufacturer, String model)
	{
		boolean retValue = false;
		
		ArchiveInfo archiveInfo = getArchiveDetails(manufacturer, model);
		// Verify params
		if(archiveInfo == null)
		{
			return retValue;
		}
		
		// Only an interfaces value of exactly "LAN" counts as IP only. An entry with "RS232;RS422"
		// gives false, as does an unknown pair.
		if(archiveInfo.interfaces.equals("LAN"))
		{
			retValue = true;
		}
		return retValue;
	}

	public static boolean isArchiveVideoSwitcher(String manufacturer, String model)
	{
		boolean retValue = false;
		
		ArchiveInfo archiveInfo = getArchiveDetails(manufacturer, model);
		// Verify params
		if(archiveInfo == null)
		{
			return false;
		}
		
		// Any input count other than one counts as a switcher: a 4-input entry gives true, while a
		// 1-input entry or an unknown pair gives false.
		if(archiveInfo.numInputs == 1)
		{
			retValue = false;
		} else {
			retValue = true;
		}
		return retValue;
	}
}
