/*
 * Pairs a display name with a numeric alarm event id parsed from hexadecimal type codes.
 * getZimitiTriggers builds the fixed table of fourteen entries from the type constants. The
 * remaining constants are string keys and category codes that this class does not parse.
 */
package com.fennoza.protocol.xml.data;

public class ZimitiTrigger {
	String m_nice_name;
	/**
	 * Integer value of the hex type code; for example, "8" gives 8 and "A" gives 10.
	 */
	int m_alarm_event_id;
	
	public static final String ZIMITI_ALARM_TYPE_IDLE = "0";
	public static final String ZIMITI_ALARM_TYPE_PERSON = "2";
	public static final String ZIMITI_ALARM_TYPE_LARGE_DISTURBANCE = "3";
	public static final String ZIMITI_ALARM_TYPE_VEHICLE = "4";
	public static final String ZIMITI_ALARM_TYPE_DIGGING = "6";
	public static final String ZIMITI_ALARM_TYPE_LOSS_OF_NODE = "7";
	public static final String ZIMITI_ALARM_TYPE_BOAT = "8";
	public static final String ZIMITI_ALARM_TYPE_LOW_BATTERY = "A";
	public static final String ZIMITI_ALARM_TYPE_EXT_INPUT1_TRIGGER = "C";
	public static final String ZIMITI_ALARM_TYPE_EXT_INPUT1_NONE = "D";
	public static final String ZIMITI_ALARM_TYPE_EXT_INPUT2_TRIGGER = "E";
	public static final String ZIMITI_ALARM_TYPE_EXT_INPUT2_NONE = "F";
	/**
	 * "0010" and "0011" are read as hex, giving ids 16 and 17, so they do not collide with "A"
	 * (10) or with any single-digit code.
	 */
	public static final String ZIMITI_ALARM_TYPE_PIR = "0010";
	public static final String ZIMITI_ALARM_TYPE_MAG = "0011";
	public static final String ZIMITI_ALARM_CATEGORY_ANS = "G";
	public static final String ZIMITI_ALARM_CATEGORY_ENVIRONMENTAL = "H";
	public static final String ZIMITI_ALARM_CATEGORY_DETECTION = "I";
	
	public static final String SENSOR_ID = "node_id";
	public static final String SENSOR_FRIENDLY_NAME = "node_friendly_name";

	public static final String ZIMITI_ALARM_TYPE = "event_type";
	public static final String ZIMITI_ALARM_TYPE_FRIENDLY_NAME = "event_type_friendly_name";
	public static final String PARENT_ID = "parent_id";
	public static final String ZIMITI_RSSI = "rssi";
	public static final String RDC_DATA_1 = "data1";
	
	
	public ZimitiTrigger(String nice_string, int alarm_event_id)
	{
		m_nice_name = nice_string;
		m_alarm_event_id = alarm_event_id;
	}
	
	public String getNiceName()
	{
		return m_nice_name;
	}
	
	public int getAlarmEventId()
	{
		return m_alarm_event_id;
	}

	static public ZimitiTrigger[] getZimitiTriggers()
	{
		// The length 14 must equal the number of entries assigned below; otherwise the remaining
		// slots stay null.
		ZimitiTrigger tmp[] = new ZimitiTrigger[14];
		
		// alarm type codes are hexadecimal
		tmp[0] = new ZimitiTrigger("End of Detection", Integer.parseInt(ZIMITI_ALARM_TYPE_IDLE, 16));
		// Person gets id 2, and no entry in the table uses id 1, 5, 9 or 11.
		tmp[1] = new ZimitiTrigger("Person", Integer.parseInt(ZIMITI_ALARM_TYPE_PERSON, 16));
		tmp[2] = new ZimitiTrigger("Large Disturbance", Integer.parseInt(ZIMITI_ALARM_TYPE_LARGE_DISTURBANCE, 16));
		tmp[3] = new ZimitiTrigger("Vehicle", Integer.parseInt(ZIMITI_ALARM_TYPE_VEHICLE, 16));
		tmp[4] = new ZimitiTrigger("Digging", Integer.parseInt(ZIMITI_ALARM_TYPE_DIGGING, 16));
		tmp[5] = new ZimitiTrigger("Loss of Node", Integer.parseInt(ZIMITI_ALARM_TYPE_LOSS_OF_NODE, 16));
		tmp[6] = new ZimitiTrigger("Boat", Integer.parseInt(ZIMITI_ALARM_TYPE_BOAT, 16));
		// Integer.parseInt with radix 16 accepts letters of either case, giving 10 here and 12
		// through 15 for C to F. A code that is not hex would make this method throw
		// NumberFormatException.
		tmp[7] = new ZimitiTrigger("Low Battery", Integer.parseInt(ZIMITI_ALARM_TYPE_LOW_BATTERY, 16));
		tmp[8] = new ZimitiTrigger("External Input 1 Trigger", Integer.parseInt(ZIMITI_ALARM_TYPE_EXT_INPUT1_TRIGGER, 16));
		tmp[9] = new ZimitiTrigger("External Input 1 None", Integer.parseInt(ZIMITI_ALARM_TYPE_EXT_INPUT1_NONE, 16));
		tmp[10] = new ZimitiTrigger("External Input 2 Trigger", Integer.parseInt(ZIMITI_ALARM_TYPE_EXT_INPUT2_TRIGGER, 16));
		tmp[11] = new ZimitiTrigger("External Input 2 None", Integer.parseInt(ZIMITI_ALARM_TYPE_EXT_INPUT2_NONE, 16));
		tmp[12] = new ZimitiTrigger("PIR", Integer.parseInt(ZIMITI_ALARM_TYPE_PIR, 16));
		// Magnetometer gets id 17, the last and largest id in the table.
		tmp[13] = new ZimitiTrigger("Magnetometer", Integer.parseInt(ZIMITI_ALARM_TYPE_MAG, 16));
		
		return tmp;
	}
}
