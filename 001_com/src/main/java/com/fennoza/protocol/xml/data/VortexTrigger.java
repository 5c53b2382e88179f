/*
 * Describes trigger filters as a display name plus a param/value pair. getVortexTriggers builds
 * the fixed table of fifteen entries. findTrigger scans such a table to map an incoming alarm
 * value or battery value back to its entry, and an alarm match takes priority. The constants
 * supply both the display names and the values that findTrigger compares.
 */
package com.fennoza.protocol.xml.data;

public class VortexTrigger {
	/**
	 * Display name; toString returns it, so a trigger prints as, for example, "Mag L".
	 */
	String niceName;
	/**
	 * Holds ALARM, BATTERY or the empty string, and findTrigger only matches the first two.
	 */
	String param;
	/**
	 * Compared by exact, case-sensitive equals against the value string or battery string passed
	 * to findTrigger.
	 */
	String value;
	
	
	public static final String PORT = "port";
	public static final String ALARM = "alarm";
	public static final String BATTERY = "battery";
	public static final String ADDRESS = "address";
	
	
	public static final String VORTEX_ALARM_NAME_ALL = "All Vortex Triggers";
	public static final String VORTEX_ALARM_ID_ALL = "";
	
	public static final String VORTEX_ALARM_NAME_MAG_L = "Mag L";
	public static final String VORTEX_ALARM_ID_MAG_L = "vortex_scout_mag_l";
	public static final String VORTEX_ALARM_NAME_MAG_R = "Mag R";
	public static final String VORTEX_ALARM_ID_MAG_R = "vortex_scout_mag_r";
	public static final String VORTEX_ALARM_NAME_MAG_D = "Mag D";
	public static final String VORTEX_ALARM_ID_MAG_D = "vortex_scout_mag_d";
	public static final String VORTEX_ALARM_NAME_SEISMIC = "Seismic";
	public static final String VORTEX_ALARM_ID_SEISMIC = "vortex_scout_seismic";
	public static final String VORTEX_ALARM_NAME_PIR_L = "PIR L";
	public static final String VORTEX_ALARM_ID_PIR_L = "vortex_scout_pir_l";
	public static final String VORTEX_ALARM_NAME_PIR_R = "PIR R";
	public static final String VORTEX_ALARM_ID_PIR_R = "vortex_scout_pir_r";
	public static final String VORTEX_ALARM_NAME_PIR_D = "PIR D";
	public static final String VORTEX_ALARM_ID_PIR_D = "vortex_scout_pir_d";
	public static final String VORTEX_ALARM_NAME_TAMPER = "Tamper";
	public static final String VORTEX_ALARM_ID_TAMPER = "vortex_scout_tamper";
	public static final String VORTEX_ALARM_NAME_EXTERNAL_A = "External A";
	public static final String VORTEX_ALARM_ID_EXTERNAL_A = "vortex_scout_external_a";
	public static final String VORTEX_ALARM_NAME_EXTERNAL_B = "External B";
	public static final String VORTEX_ALARM_ID_EXTERNAL_B = "vortex_scout_external_b";
	public static final String VORTEX_ALARM_NAME_EXTERNAL_C = "External C";
	public static final String VORTEX_ALARM_ID_EXTERNAL_C = "vortex_scout_external_c";
	public static final String VORTEX_ALARM_NAME_SELF_TEST = "Self Test";
	public static final String VORTEX_ALARM_ID_SELF_TEST = "vortex_scout_self_test";
	public static final String VORTEX_ALARM_NAME_FUSED = "Fused";
	public static final String VORTEX_ALARM_ID_FUSED = "vortex_scout_fused";
	public static final String VORTEX_ALARM_NAME_BATTERY = "Battery";
	/**
	 * Compared as a string with batteryStr in findTrigger, so only the exact text "1" matches the
	 * battery entry.
	 */
	public static final String VORTEX_ALARM_ID_BATTERY = "1";
	
	
	
	
	public VortexTrigger (String in_niceName, String in_param, String in_value)
	{
		niceName = in_niceName;
		param = in_param;
		value = in_value;
	}
	
	public String getNiceName()
	{
		return niceName;
	}

	public String getParam()
	{
		return param;
	}

	public String getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return niceName;
	}
	
	/**
	 * Two separate passes make any alarm match win over a battery match, whatever the array order.
	 * For example, valueStr "vortex_scout_tamper" with batteryStr "1" returns Tamper, not Battery.
	 * Returns null when neither pass matches, which includes the case where both strings are null,
	 * because equals(null) is false.
	 */
	static public VortexTrigger findTrigger(VortexTrigger dtrigs[], String valueStr, String batteryStr)
	{
		// First we check the triggers for an alarm match
		for (int i = 0; i < dtrigs.length; i++)
		{
			VortexTrigger v = dtrigs[i];
			if (v.getParam().equals(ALARM) && v.getValue().equals(valueStr))
			{
				return v;
			}
		}
		
		// If that didn't work, check if any batteries are low
		for (int i = 0; i < dtrigs.length; i++)
		{
			VortexTrigger v = dtrigs[i];
			if (v.getParam().equals(BATTERY) && v.getValue().equals(batteryStr))
			{
				return v;
			}
		}
		
		return null;
		
	}
	
	static public VortexTrigger[] getVortexTriggers()
	{
		// The length 15 must equal the number of entries filled below; otherwise the unfilled
		// slots stay null and findTrigger throws when it calls getParam on them.
		VortexTrigger tmp[] = new VortexTrigger[15];
		
		// Entry 0 has an empty param, so neither pass of findTrigger can ever return it.
		tmp[0] = new VortexTrigger(VORTEX_ALARM_NAME_ALL, "", "");
		tmp[1] = new VortexTrigger(VORTEX_ALARM_NAME_MAG_L, ALARM, VORTEX_ALARM_ID_MAG_L);
		tmp[2] = new VortexTrigger(VORTEX_ALARM_NAME_MAG_R, ALARM, VORTEX_ALARM_ID_MAG_R);
		tmp[3] = new VortexTrigger(VORTEX_ALARM_NAME_MAG_D, ALARM, VORTEX_ALARM_ID_MAG_D);
		tmp[4] = new VortexTrigger(VORTEX_ALARM_NAME_SEISMIC, ALARM, VORTEX_ALARM_ID_SEISMIC);
		tmp[5] = new VortexTrigger(VORTEX_ALARM_NAME_PIR_L, ALARM, VORTEX_ALARM_ID_PIR_L);
		tmp[6] = new VortexTrigger(VORTEX_ALARM_NAME_PIR_R, ALARM, VORTEX_ALARM_ID_PIR_R);
		tmp[7] = new VortexTrigger(VORTEX_ALARM_NAME_PIR_D, ALARM, VORTEX_ALARM_ID_PIR_D);
		tmp[8] = new VortexTrigger(VORTEX_ALARM_NAME_TAMPER, ALARM, VORTEX_ALARM_ID_TAMPER);
		tmp[9] = new VortexTrigger(VORTEX_ALARM_NAME_EXTERNAL_A, ALARM, VORTEX_ALARM_ID_EXTERNAL_A);
		tmp[10] = new VortexTrigger(VORTEX_ALARM_NAME_EXTERNAL_B, ALARM, VORTEX_ALARM_ID_EXTERNAL_B);
		tmp[11] = new VortexTrigger(VORTEX_ALARM_NAME_EXTERNAL_C, ALARM, VORTEX_ALARM_ID_EXTERNAL_C);
		tmp[12] = new VortexTrigger(VORTEX_ALARM_NAME_SELF_TEST, ALARM, VORTEX_ALARM_ID_SELF_TEST);
		tmp[13] = new VortexTrigger(VORTEX_ALARM_NAME_FUSED, ALARM, VORTEX_ALARM_ID_FUSED);
		// The only BATTERY entry, so it is the only one the second pass of findTrigger can return.
		tmp[14] = new VortexTrigger(VORTEX_ALARM_NAME_BATTERY, BATTERY, VORTEX_ALARM_ID_BATTERY);
		
		return tmp;
	}
}
