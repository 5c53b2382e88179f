/*
 * Collects the table, column and index names, the fixed column positions, the schema version and
 * the reserved negative entity ids that the server's database code refers to. Callers build SQL
 * from these strings, so each value must match the real schema exactly. Keeping them in one place
 * means a renamed column only needs one edit here.
 */
package com.fennoza.server.data;

/**
 * Centralizes constants that are used in the server's database handling classes
 */
public class DatabaseConstants {
	
    /*
     * Values and keys 
     */
    public static final String USERNAME = "name";
    public static final String PASSWORD = "password";
    
    /**
     * The password table has the same name as the PASSWORD column key above; both are the string
     * "password".
     */
    public static final String PASSWORD_TABLE = "password";
    

    /*
     * Settings table fields (server settings, as opposed to encoder/user)
     */
    public final static String SETTINGS_TABLE = "Settings";
    public final static String SETTING_NAME = "Name";
    public final static String SETTING_VALUE = "Value";
    public final static String SCHEMA_VERSION = "Database Version";	
    
    /**
     * These carry the same strings as USERNAME and PASSWORD above, so changing one pair without
     * the other would let the two sets of names drift apart.
     */
    public static final String PASSWORD_NAME = "name";
    public static final String PASSWORD_PASSWORD = "password";

	/*
	 * encodersettings table fields
	 */
	public static final String ENCODERSETTINGS_TABLE = "encodersettings";
	public static final String ENCODERSETTINGS_ENCODER_ID = "encoder_id";
	public static final String ENCODERSETTINGS_NAME = "name";
	public static final String ENCODERSETTINGS_DATA = "data";
	
	/*
	 * ptzpresetinfo table fields
	 */
	public static final String PTZPRESETINFO_TABLE = "ptzpresetinfo";
	public static final String PTZPRESETINFO_ENCODER_ID = "encoder_id";
	public static final String PTZPRESETINFO_CAMERA_ID = "camera_id";
	public static final String PTZPRESETINFO_PRESET = "preset";
	public static final String PTZPRESETINFO_NAME = "name";
	
	/**
	 * usersettings uses the same name and data column layout as encodersettings, but is keyed by
	 * user_id instead of encoder_id.
	 */
	public static final String USERSETTINGS_TABLE = "usersettings";
	public static final String USERSETTINGS_USER_ID = "user_id";
	public static final String USERSETTINGS_NAME = "name";
	public static final String USERSETTINGS_DATA = "data";
	
	public static final String SERVERSETTINGS_TABLE = "serversettings";
	
	public static final String PASSWORDHISTORY_TABLE = "passwordhistory";
	/**
	 * In passwordhistory the user id column is named id, not user_id as it is in usersettings.
	 */
	public static final String PASSWORDHISTORY_USER_ID = "id";
	public static final String PASSWORDHISTORY_USER_NAME = "username";
	public static final String PASSWORDHISTORY_TIMESTAMP = "datetime";
	public static final String PASSWORDHISTORY_PASSWORD = "password";
	
	public static final String ENCODEREVENTS_TABLE = "encoderevents";
	public static final String ENCODEREVENTS_ID = "id";
	public static final String ENCODEREVENTS_DATETIME = "datetime";
	public static final String ENCODEREVENTS_TYPE = "type";
	public static final String ENCODEREVENTS_SOURCE = "source";
	public static final String ENCODEREVENTS_CAMSSEND = "camssend";

	/**
	 * These three strings name indexes on the encoderevents log, not columns.
	 */
	public static final String ENCODEREVENTS_LOG_QUERY_INDEX = "encoder_events_log_idx";

	public static final String ENCODEREVENTS_LOG_TIME_INDEX = "encoder_events_log_time_idx";

	public static final String ENCODEREVENTS_CAMSSEND_INDEX = "encoder_events_log_camssend_idx";

	// Column indices
	public static final int ENCODEREVENTS_ID_COL = 1;
	/**
	 * Column positions are 1-based, as JDBC result-set indexes are, and follow the order of the
	 * ENCODEREVENTS column names above: id 1, datetime 2, type 3, source 4, camssend 5. If the
	 * table's columns or a SELECT list are reordered without updating these, the wrong field would
	 * be read.
	 */
	public static final int ENCODEREVENTS_DATETIME_COL = 2;
	public static final int ENCODEREVENTS_TYPE_COL = 3;
	public static final int ENCODEREVENTS_SOURCE_COL = 4;
	public static final int ENCODEREVENTS_CAMSSEND_COL = 5;

	public static final String ENCODEREVENTSPARAMS_TABLE = "encodereventsparams";
	public static final String ENCODEREVENTSPARAMS_EVENT_ID = "event_id";
	public static final String ENCODEREVENTSPARAMS_PARAM = "param";
	public static final String ENCODEREVENTSPARAMS_VALUE = "value";
	
	/**
	 * encodereventsparams uses the same 1-based scheme, in the order of its names above: event_id
	 * 1, param 2, value 3.
	 */
	public static final int ENCODEREVENTSPARAMS_EVENT_ID_COL = 1;
	public static final int ENCODEREVENTSPARAMS_PARAM_COL = 2;
	public static final int ENCODEREVENTSPARAMS_VALUE_COL = 3;
	
	/* Current database schema version */
	public static final int CURRENT_SCHEMA_VERSION = 4;
	/**
	 * Entity ID used when storing/updating information about the EV system
	 */
	public static final int SYSTEM_ID = -1;

	/**
	 * Domain ID used when storing/updating information about the Primary domain
	 */
	public static final int PRIMARY_DOMAIN_ID = -2;

	/**
	 * Domain ID used when storing/updating information about the administration domain
	 */
	public static final int ADMINISTRATION_DOMAIN_ID = -3;

	/**
	 * Human-readable identifier for the administration domain
	 */
	public static final String ADMINISTRATION_DOMAIN = "AdministrationDomain";
}
