/*
 * Holds public static final names for encoder settings: mostly string keys, plus a few int and
 * double limits and defaults. There are no fields with state and no methods, so callers read the
 * values directly and nothing depends on call order. Every value is a compile-time constant, so
 * Java copies it into each class that reads it when that class is compiled. If a value changes,
 * those classes must be recompiled, or they keep the old string or number.
 */
package com.fennoza.protocol.xml.data;

/**
 * All the constants for the parsing and printing of encoder data.
 */
public class EncoderConstants
{
	/**
	 * Each trailing note names the kind of value the key carries, such as Block, Boolean, bool or
	 * uint32. Nothing in this class or the compiler checks those notes.
	 */
	public static final String	SERIAL_ALARMS						= "serial_alarms";						// Block
	public static final String	TRIGGER_ALARMS						= "trigger_alarms";						// Block
	public static final String	TAMPER_ALARMS						= "tamper_alarms";						// Block
	public static final String	ENVIRONMENTAL_ALARMS				= "environmental_alarms";				// Block
	public static final String	OVERRIDE_PTZ_ALARM_ACTIONS			= "override_ptz_alarm_actions";			// Boolean

	public static final String	IS_TAMPER							= "is_tamper";							// bool
	/**
	 * Java int is signed, so a uint32 value above 2147483647 does not fit in an int. A long holds
	 * the full range, 0 to 4294967295.
	 */
	public static final String	COMMS_SETTINGS_VERSION				= "comms_settings_version";				// uint32
	public static final String	PORTS								= "ports";								// map<string,UIserialport>
	public static final String	AVAILABLE_PROFILES					= "available_profiles";					// String[]
	public static final String	CURRENT_VALUE						= "current_value";						// String
	public static final String	ID									= "id";									// String
	public static final String	OPTIONS								= "options";
	public static final String	INDEX								= "index";
	public static final String	LOW_VOLTAGE_THRESHOLD				= "low_voltage_threshold";
	/**
	 * The minimum, maximum and step together give the allowed thresholds. From 8 to 30 in steps of
	 * 0.5 there are (30 - 8) / 0.5 + 1 = 45 values. The step is a double because the values 8.5,
	 * 9.5 and so on fall between whole numbers.
	 */
	public static final int		LOW_VOLTAGE_THRESHOLD_MINIMUN		= 8;										// minimum
																													// value
	public static final int		LOW_VOLTAGE_THRESHOLD_MAXIMUN		= 30;										// maximum
																													// value
	public static final double	LOW_VOLTAGE_THRESHOLD_STEP			= 0.5;										// step
																													// between
																													// values
	public static final String	SERIAL_ALARM_DEVICE_TYPE			= "serialalarm_device_type";
	/**
	 * All of the serial alarm keys share the serialalarm_ prefix, apart from SERIAL_ALARM_ENABLED,
	 * whose string is use_serialalarm_device. Search for the constant name rather than the prefix
	 * when tracing them.
	 */
	public static final String	SERIAL_ALARM_ENHANCED_SLEEP_ENABLE	= "serialalarm_enhanced_sleep_enable";
	/** Set to use serial alarms or not **/
	public static final String	SERIAL_ALARM_ENABLED				= "use_serialalarm_device";
	/**
	 * Only the key is declared here. Its default value, 0x03, is kept in
	 * SERIAL_ALARM_ENHANCED_SLEEP_TRIGGER_MASK_DEFAULT a few lines below.
	 */
	public static final String	SERIAL_ALARM_ENHANCED_SLEEP_TRIGGER_MASK	= "serialalarm_enhanced_sleep_trigger_mask";
	public static final String	SERIAL_ALARM_BAUD					= "serialalarm_baud_rate";
	public static final String	SERIAL_ALARM_PORT					= "serialalarm_serial_port";
	/**
	 * This key points to a serial port (e.g. ttyHS0) that is used as the serial
	 * pass through port for maintaining alarms and PTZ functionality.
	 */
	public static final String	SERIAL_ALARM_PASS_THRU_PORT			= "pass_thru_serial_port";
	public static final String	ADDITIONAL_CONFIGS					= "additional_configs";
	// default value for serial alarm enhanced sleep trigger mask
	public static final int		SERIAL_ALARM_ENHANCED_SLEEP_TRIGGER_MASK_DEFAULT	= 0x03;

	/* Drive management constants */
	public static final String	ARCHIVE_TYPE						= "archive_type";					// string
																										// name
																										// of
																										// storage
																										// option
	public static final String	MOUNT_POINT							= "mount_point";					// /media/xi1234
	public static final String	CAPACITY_TOTAL						= "capacity_total";					// In
																										// GB,
																										// float
	public static final String	CAPACITY_USED						= "capacity_used";					// In
																										// GB,
																										// float
	public static final String	STATUS								= "status";							// labelled
																										// format
																										// type
	public static final String	FIRST_REC_TIME						= "first_rec_time";					// System
																										// time
																										// in
																										// milliseconds
	public static final String	LAST_REC_TIME						= "last_rec_time";					// System
																										// time
																										// in
																										// milliseconds
	public static final String	REC_DURATION						= "rec_duration";					// In
																										// hours
																										// as
																										// 02:04:08
	public static final String	DEVICE_INDEX						= "device_index";
	/**
	 * This bare baud key is separate from serialalarm_baud_rate, gps_baud_rate and
	 * pass_thru_baud_rate. Each feature reads its own baud key, so values stored under one are not
	 * seen under another.
	 */
	public static final String	BAUD								= "baud";
	/* Storage options */
	public static final String	DEVICES								= "devices";
	public static final String	DEVICE_ACTIONS						= "actions";						// actions
																										// is
																										// all
																										// lower
																										// case
																										// everywhere
																										// else.
																										// Example:
																										// init_archive
																										// and
																										// erase_archive
																										// and
																										// eject_archive
	public static final String	DEVICE_CONFIGURATION				= "configuration";					// configuration
																										// is
																										// all
																										// lower
																										// case
																										// everywhere
																										// else.
	public static final String	DEVICE_TYPE							= "type";
	/**
	 * The DEVICE_TYPE values are all lower case. A case-sensitive String.equals check against them
	 * matches only lower-case input.
	 */
	public static final String	DEVICE_TYPE_NAS						= "nas";
	public static final String	DEVICE_TYPE_SSD						= "ssd";
	public static final String	DEVICE_TYPE_USB						= "usb";
	public static final String	DEVICE_TYPE_SD_CARD					= "sd_card";
	// NAS device configuration parameters
	public static final String	DEVICE_CONFIGURATION_NAS_USERNAME	= "nas_username";
	public static final String	DEVICE_CONFIGURATION_NAS_PASSWORD	= "nas_password";
	public static final String	DEVICE_CONFIGURATION_NAS_HOST		= "nas_host";
	public static final String	DEVICE_CONFIGURATION_NAS_PATH		= "nas_path";
	public static final String	DEVICE_CONFIGURATION_NAS_PROTOCOL	= "nas_protocol";
	// NAS device actions
	public static final String	DEVICE_ACTION_NAS_RECORD_ENABLE		= "nas_record_enable";
	/**
	 * The three archive actions have no prefix, while the NAS action starts with nas_. The action
	 * string alone does not say which device type it belongs to.
	 */
	public static final String	DEVICE_ACTION_SD_CARD_INIT_ARCHIVE	= "init_archive";
	public static final String	DEVICE_ACTION_SD_CARD_ERASE_ARCHIVE = "erase_archive";
	public static final String	DEVICE_ACTION_SD_CARD_EJECT_ARCHIVE = "eject_archive";

	/**
	 * NAME, FRIENDLY_NAME and DEVICE_NAME are three distinct keys. A value stored under one is not
	 * returned by a lookup on another.
	 */
	public static final String	NAME								= "name";
	public static final String	FRIENDLY_NAME						= "friendly_name";
	public static final String	DEVICE_NAME							= "device_name";
	public static final String	PROTOCOLS							= "protocols";						// List
																										// of
																										// protocols
	public static final String	VALUES								= "values";
	public static final String	PORT_USER							= "port_user";
	public static final String	GPS_ENABLED							= "enable_gps";
	public static final String	STATIC_LOCATION_ENABLED				= "enable_static_location";
	public static final String	STATIC_LAT							= "static_lat";
	public static final String	STATIC_LON							= "static_lon";
	public static final String	GPS_SERIAL_PORT						= "gps_serial_port";
	public static final String	GPS_PORT_MAPPING					= "mapping";
	public static final String	GPS_BAUD_RATE						= "gps_baud_rate";
	public static final String	LOCATION							= "location";
	public static final String	USE_GPS_DEVICE						= "use_gps_device";
	public static final String	AVAILABLE_GPS_PORTS					= "available_gps_ports";
	public static final String	LOCAL_WIFI_CONFIG_SUPPORTED			= "local_wifi_config_supported";
	public static final String	LOCAL_DHCP_CONFIG_SUPPORTED			= "local_dhcp_config_supported";
	public static final String	LOCAL_WIFI_MODE						= "local_wifi_mode";
	public static final String	LOCAL_WIFI_MODE_OFF					= "Off";							// Available
																										// values
																										// for
																										// wifi
																										// mode.
	public static final String	LOCAL_WIFI_MODE_ON					= "On";
	/**
	 * The three LOCAL_WIFI_MODE values Off, On and Switched are capitalised, unlike the lower-case
	 * keys. A case-sensitive comparison must use the same capitalisation.
	 */
	public static final String	LOCAL_WIFI_MODE_SWITCHED			= "Switched";
	public static final String	LOCAL_WIFI_NETWORK_IP				= "local_wifi_network_ip";
	public static final String	LOCAL_WIFI_SSID						= "local_wifi_ssid";
	public static final String	LOCAL_WIFI_WPA_PSK					= "local_wifi_wpa_psk";
	public static final String	LOCAL_WIFI_PASSWORD					= "local_wifi_password";
	public static final String	LOCAL_WIFI_DHCP_ENABLED				= "local_wifi_dhcp_enable";
	public static final String	LOCAL_WIFI_DOWNLOAD_PASSWORD_SUPPORTED	= "download_password_supported";
	public static final String	LOCAL_WIFI_ENABLE_ACCESS_POINT		= "local_wifi_enable_access_point";
	public static final String	LOCAL_WIFI_TIMEOUT					= "local_wifi_timeout";
	/**
	 * This int default goes with the LOCAL_WIFI_TIMEOUT key. This class does not fix the unit of
	 * the timeout.
	 */
	public static final int		LOCAL_WIFI_DEFAULT_TIMEOUT			= 5;

	public static final String	WIFI_COMMS_SETTING					= "wifi_comms_setting";

	/* Allow xNode level restriction on IPPT bandwidth */
	public final static String	IPPT_BANDWIDTH_PERCENT				= "ippt_bandwidth_percent";
	/* IPPT Open Networking */
	public static final String	IPPT_CONFIG							= "ippt_config";
	/**
	 * The IPPT keys from here down use capitalised names such as Port, IPAddress and
	 * Bandwidth_min, not the lower snake case used elsewhere. Exact-match lookups must keep that
	 * spelling.
	 */
	public static final String	IPPT_PORT							= "Port";
	public static final String	IPPT_IP_ADDRESS						= "IPAddress";
	public static final String	IPPT_DESCRIPTION					= "Description";
	public static final String	IPPT_DIRECTION						= "Direction";
	public static final String	IPPT_DIRECTION_OPTIONS				= "Direction_options";
	/**
	 * Bandwidth_min and Bandwidth_max are key names for bounds. They hold no numbers themselves
	 * and differ from the ippt_bandwidth_percent key above.
	 */
	public static final String	IPPT_BANDWIDTH_PERCENT_MIN			= "Bandwidth_min";
	public static final String	IPPT_BANDWIDTH_PERCENT_MAX			= "Bandwidth_max";
	public static final String	IPPT_PORT_MIN						= "Port_min";
	public static final String	IPPT_PORT_MAX						= "Port_max";

	/* Pass-Thru Mode */
	/** Supported mode values **/
	public static final String	PASS_THRU_MODE						= "pass_thru_mode";
	/**
	 * Set to use serial pass through for maintaining alarm and PTZ
	 * functionality.
	 **/
	public static final String	PASS_THRU_SUPPORTED					= "pass_thru_supported";
	/**
	 * PASS_THRU_SERIAL_PORT has the same string as SERIAL_ALARM_PASS_THRU_PORT, namely
	 * pass_thru_serial_port. Reading or writing through either constant touches the same entry, so
	 * changing one value without the other splits them into two keys.
	 */
	public static final String	PASS_THRU_SERIAL_PORT				= "pass_thru_serial_port";
	public static final String	PASS_THRU_BAUD_RATE					= "pass_thru_baud_rate";
	public static final String	PASS_THRU_DATA_BITS					= "pass_thru_data_bits";
	public static final String	PASS_THRU_STOP_BITS					= "pass_thru_stop_bits";
	public static final String	PASS_THRU_PARITY					= "pass_thru_parity";
	public static final String	PASS_THRU_ALARM_PORT				= "pass_thru_alarm_port";
	/**
	 * Multiple writes to the pass-through port at one time, addressed to
	 * different devices.
	 **/
	public static final String	PASS_THRU_SEND_MANY					= "pass_thru_send_many";

	/**
	 * These keys are plural and prefixed serial_, separate from the pass_thru_ keys above. A value
	 * under serial_pass_thru_ports is not found by pass_thru_serial_port.
	 */
	public static final String	SERIAL_PASS_THRU_PORTS				= "serial_pass_thru_ports";
	public static final String	SERIAL_PASS_THRU_HAS_SEND_MANY		= "serial_pass_thru_has_send_many";
	public static final String	AVAILABLE_PORTS						= "available_ports";
	public static final String	BAUD_RATES							= "baud_rates";

	/**
	 * Additional PortUsers.
	 */
	public static final String	PORT_USER_ALARM_SENSOR				= "Alarm Sensor";
	/**
	 * The port user values contain spaces, capitals and, in Pass-thru, a hyphen. Matching must
	 * therefore be exact, including whitespace. They are values, distinct from the PORT_USER key
	 * itself, which is port_user.
	 */
	public static final String	PORT_USER_ARCHIVE					= "Archive";
	public static final String	PORT_USER_GPS						= "GPS";
	public static final String	PORT_USER_PASSTHRU					= "Pass-thru";
	public static final String	PORT_USER_PTZ						= "PTZ";
	public static final String	PORT_USER_SERIAL_CONSOLE			= "Serial Console";
	public static final String	PORT_USER_VIDEO_SWITCHER			= "Video Switcher";

	public static final String	SERIAL_VERSION						= "serial_version";

	public static final String	USE_SECOND_SERVER					= "use_second_server";

	/* Constants used to determine the runtime state of the relay. */
	public static final String	RELAY_SWITCH						= "relay_switch";

	/**
	 * Flag to indicate whether the encoder supports adjusting the low voltage
	 * alarm threshold.
	 */
	public static final String	SUPPORTS_ADJUSTING_LOW_VOLTAGE_ALARM = "supports_adjusting_low_voltage_alarm";

	/**
	 * Constants used for the stream and bandwidth configuration.
	 */
	public static final String	STREAM_CONFIG						= "stream_config";
	/**
	 * STREAM_CONFIG and BANDWIDTH_CONFIG are separate keys, so stream and bandwidth settings are
	 * stored and looked up independently.
	 */
	public static final String	BANDWIDTH_CONFIG					= "bandwidth_config";

	/**
	 * Connection status
	 */
	public static final String	CONNECTION_STATUS					= "connection_status";
}
