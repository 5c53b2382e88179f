/*
 * Defines a flat store of shared string values. They include lower-case underscore keys such as
 * "hello" or "stream_info", the closing-tag literals "</message>", "</response>" and "</event>",
 * capitalised or display-style values such as "Deflate" or "LAN (TCP)", and a single null. There
 * are no methods and no mutable state: callers read each field directly as Tags.NAME, so using the
 * class is a lookup of fixed text. Header comments and blank lines group the fields by topic, but
 * many values recur across groups, so the same text often sits behind several field names. Only
 * three fields are computed, each by wrapping MESSAGE, RESPONSE or EVENT between "</" and ">".
 */
package com.fennoza.protocol.xml;

/**
 * No constructor is declared, so Java supplies a public no-argument one, and an instance carries
 * nothing of its own. Every field except TRANSPORT_ANY is a constant variable: final, of type
 * String, and initialised by a constant expression. javac therefore copies its text into each
 * class that reads it. After a value here changes, every referencing class must be recompiled, or
 * it keeps the old text.
 */
public class Tags
{
    /**
     * A single line-feed character, not System.lineSeparator(). Text joined with it gets the same
     * line ending on every platform, which on Windows differs from the
     * carriage-return-plus-line-feed pair.
     */
    public static final String RETURN = "\n";
    public static final String FROM = "from";
    public static final String TO   = "to";
    /**
     * Seven fields hold "version": this one, GENERATE_DEVICE_PASSWORD_VERSION, FW_VERSION,
     * HELLO_VERSION, COMP_INFO_PRODUCT_VERSION, CONTROL_VERSION and PROFILES_VERSION. Equal
     * strings compare equal, so a test against any one of them also accepts text meant for the
     * others. Java also rejects two of them as case labels in one switch on a String, because
     * duplicate case constants are a compile error.
     */
    public static final String VERSION = "version";
    public static final String DOMAIN = "domain";
    public static final String MAINTENANCE = "maintenance";
    public static final String GROUPS = "groups";
    public static final String OPERATING_SYSTEM = "os";
    /**
     * The value stops at "disconnect" and carries no "_time" ending, so only the exact string
     * "last_connect_disconnect" matches.
     */
    public static final String LAST_CONNECT_DISCONNECT_TIME = "last_connect_disconnect";
    /**
     * MESSAGE_END below is built from this value, so changing it also changes that closing tag.
     * ACTION_SMS_MESSAGE holds the same word. A DOM getElementsByTagName("message") over a whole
     * document therefore returns outer message elements and any nested element of that name alike.
     */
    public static final String MESSAGE = "message"; // XML tag
    /**
     * Evaluated at compile time: "</" + "message" + ">" gives "</message>", an interned constant,
     * so == against that literal is true. It holds no whitespace. XML also allows a space before
     * the bracket, and raw text such as "</message >" will not contain this string.
     */
    public static final String MESSAGE_END = "</" + MESSAGE + ">"; // String constant
    public static final String RESPONSE = "response"; // XML tag
    /**
     * Derived from RESPONSE, not from any "reply" text, so the value is "</response>". It follows
     * RESPONSE automatically when referencing code is recompiled.
     */
    public static final String REPLY_TAG_END = "</" + RESPONSE + ">"; // String constant
    public static final String EVENT = "event"; // XML tag
    /**
     * Only EVENT feeds this value, giving "</event>". The EVENT_ kind strings that follow are
     * separate values and play no part in it.
     */
    public static final String EVENT_TAG_END = "</" + EVENT + ">";
    /**
     * Holds the same "error" as STATE_ERROR, so the two are interchangeable wherever only the text
     * is compared.
     */
    public static final String ERROR  = "error";

    //
    // Attributes
    //
    public static final String TRANSPORT_ANY = null;
    /**
     * TRANSPORT_ANY, just above, is null and is the one field here that is not a compile-time
     * constant. Reading it initialises Tags at run time, and it cannot serve as a switch case
     * label. Calling a method on it throws NullPointerException. Comparisons involving it
     * therefore need Objects.equals or a literal-first form such as TRANSPORT_TCP.equals(value),
     * which simply returns false for null.
     */
    public static final String TRANSPORT_TCP = "tcp";		// stream transport
    public static final String TRANSPORT_UDP = "udp";		// stream transport
    public static final String TRANSPORT_RUDP = "rudp";		// stream transport
    public static final String TRANSPORT_MULTICAST = "multicast";
    public static final String TRANSPORT_IP_RADIO = "ip_radio";

    public static final String SEQENCE_NUMBER = "sequence_number";

    //
    // Events
    //
    public static final String EVENT_BW_ADJUST = "bandwidth_adjust";
    public static final String EVENT_CONFIG_CHANGED = "config_changed";
    public static final String EVENT_PROFILE_CONFIG_CHANGED = "profile_config_changed";
    public static final String EVENT_KEY_FRAME = "request_key_frame";
    public static final String EVENT_STREAM_ERROR = "stream_error";
    /**
     * Same text as COMMAND_KEEP_ALIVE, so the string alone does not reveal whether it was taken
     * from the event group or the command group; only the surrounding element can.
     */
    public static final String EVENT_KEEP_ALIVE = "keep_alive";
    public static final String EVENT_SEQ_NUMBERS_RESET = "sequence_numbers_reset";
    public static final String EVENT_STATUS = "status"; // This is a container and may have many child elements!
    public static final String EVENT_INSTANT_MESSAGE = "instant_message";
    public static final String EVENT_ALARM = "alarm";
    public static final String EVENT_GPI_STATE_CHANGED = "gpi_state_changed";
    /**
     * Shares "reboot" with COMMAND_REBOOT. The REBOOT_ fields that follow hold "type" as a key and
     * "soft", "hard" and "dsps" as values. Those values are lower case, so String.equals treats
     * "Soft" as a different value.
     */
    public static final String EVENT_REBOOT = "reboot";
    public static final String EVENT_PROGRESS = "progress";
    public static final String PERCENTAGE_DONE = "precentage_done";

    /**
     * The six words in the trailing note are exactly the strings of ROLE_ENCODER, ROLE_DECODER,
     * ROLE_SERVER, ROLE_WEB_API, ROLE_MONITOR and ROLE_MANAGER. ROLE_VIEWER is not among them.
     * SENSOR_SOURCE holds the same "source".
     */
    public static final String SOURCE = "source"; // encoder, decoder, server, web_api, monitor, manager
    /**
     * This value writes "deepsleep" as one word, while DEEP_SLEEP_MODE,
     * DEEP_SLEEP_NEXT_CHECKIN_TIME and similar fields use "deep_sleep". A prefix test on one
     * spelling misses the other. The DEEP_SLEEP_CHECKIN_ fields later on hold unprefixed
     * lower-case words.
     */
    public static final String EVENT_DEEPSLEEP_CHECKIN = "deepsleep_checkin";
    
    // Reboot types
	public static final String REBOOT_TYPE = "type";
	public static final String REBOOT_SOFT = "soft";
	public static final String REBOOT_HARD = "hard";
	public static final String REBOOT_DSPS = "dsps";
    

    //
    // event info
    //
    public static final String EVENT_STOP_ENCODER = "stop_encoder";
    public static final String STOP_ENCODER_CAUSE = "cause";
    public static final String EVENT_START_ENCODER = "start_encoder";
    public static final String EVENT_RECONNECT_CHANNELS = "reconnect_channels";
    public static final String EVENT_CONNECTION_LOST = "connection_lost";
    public static final String EVENT_NOTIFY_CONNECT = "notify_connect";	
   
    public static final String EVENT_SYSTEM_STATUS = "system_status";
    public static final String EVENT_INVALIDATE_CACHE = "invalidate_cache";
    
    // confd info
    public static final String BASIC_AUTH_DB_SERVER = "basic_auth_db_server";
    public static final String BASIC_AUTH_DB_DATABASE = "basic_auth_db_database";
    public static final String EXTERNAL_SSH_SERVER_ADDRESS = "ssh_server_address";
    public static final String INTERNAL_MYSQL_SERVER_ADDRESS = "mysql_server_address";
    public static final String INTERNAL_MYSQL_SERVER_ADDRESS_XML = "local_ip_address";
	
    //
    // Commands
    //
    // Connection
    public static final String COMMAND_HELLO = "hello";
    /**
     * The command text "hang_up" and the state value STATE_HUNG_UP, "hung_up", are distinct
     * strings that never compare equal.
     */
    public static final String COMMAND_HANG_UP = "hang_up";
    public static final String COMMAND_KEEP_ALIVE = "keep_alive";
    /**
     * Five other fields hold "time": ARCHIVE_TIME, STATUS_TIME, BOOKMARK_TIME, EVENT_TIME and
     * DEEP_SLEEP_TIME. TIME_SEND_TIME and TIME_CURR_TIME hold the longer "send_time" and
     * "curr_time".
     */
    public static final String COMMAND_TIME = "time";
    public static final String NAT_CHANGED = "nat_changed";
    
    // Encryption
    public static final String COMMAND_SA_NEGOTIATION = "s_a_negotiation";
    public static final String COMMAND_ENCRYPT_CHANNEL = "encrypt_channel";
    /**
     * The two letters are split by underscores in "s_a_negotiation" and "destroy_s_a", but
     * ATTRIBUTE_SA_ID writes them together as "sa_id". Building one from another by swapping words
     * gives strings that do not match.
     */
    public static final String COMMAND_DESTROY_SA = "destroy_s_a";
    
    // Encryption attributes within message tag
    public static final String ATTRIBUTE_SA_ID = "sa_id";
    
    // Publish & Viewing
    public static final String COMMAND_PUBLISH = "publish";
    public static final String COMMAND_UNPUBLISH = "unpublish";
    public static final String COMMAND_UPDATE_PUBLISH = "update_publish";
    /**
     * GET_STREAM_ALREADY_OPEN holds "stream_already_open", a separate value with no "get_" prefix,
     * so it is not derivable from this one.
     */
    public static final String COMMAND_GET_STREAM = "get_stream";
    /**
     * DROP_STREAM holds only "stream", not this command text; the DROP_ group below reuses short
     * words rather than the "drop_stream" command name.
     */
    public static final String COMMAND_DROP_STREAM = "drop_stream";
    public static final String COMMAND_SWITCH_STREAM = "switch_stream";
    public static final String COMMAND_REPAIR_STREAM = "repair_stream";
    public static final String COMMAND_OPEN_STREAM = "open_stream";
    public static final String COMMAND_STOP_TRANSMITTING = "stop_transmitting";
    public static final String COMMAND_START_TRANSMITTING = "start_transmitting";
	

    // Information
    public static final String COMMAND_COMPONENT_INFO = "component_info";
    public static final String COMMAND_STREAM_INFO = "stream_info";
    public static final String COMMAND_CONTROL_INFO = "control_info";
    public static final String COMMAND_CONNECTION_INFO = "connection_info";
    public static final String COMMAND_CAPTURE_INFO = "capture_info";
    public static final String COMMAND_CAMERA_CONTROL_INFO = "camera_control_info";
    public static final String COMMAND_AUDIO_CODEC_INFO = "audio_codec_info";
    public static final String COMMAND_LINK_STATUS = "link_status";
    public static final String COMMAND_GET_LOGS = "get_logs";
    public static final String COMMAND_GET_STATISTICS = "get_stastics";
    public static final String COMMAND_SYSTEM_EVENT = "system_event";


    public static final String COMMAND_GET_SETTINGS = "get_settings";
    public static final String COMMAND_CONFIGURE = "configure";
    public static final String COMMAND_GET_PROFILES = "get_profiles";
    public static final String COMMAND_CONFIGURE_PROFILES = "configure_profiles";

    // Encoder settings
    public static final String COMMAND_GET_ENCODER_SETTINGS = "get_encoder_settings";
    public static final String COMMAND_SET_ENCODER_SETTINGS = "set_encoder_settings";


    // DSPS
    public static final String COMMAND_GET_PRINCIPAL_CONFIG = "get_principal_config";
    public static final String COMMAND_SET_PRINCIPAL_CONFIG = "set_principal_config";
    public static final String COMMAND_GET_FEATURES = "get_features"; // get the encoders capabilities
    public static final String COMMAND_GET_LICENSE = "get_license";
    public static final String COMMAND_GET_LICENSE_INFO = "get_license_info";
    public static final String COMMAND_GET_LICENSE_ALLOCATIONS = "get_license_allocations";
    public static final String COMMAND_REQUEST_LICENSE = "request_license";
    public static final String COMMAND_GET_DEEP_SLEEP_TIME = "get_deep_sleep_time";

    
    
    
    public static final String DVR_PROFILE = "DVR";
    public static final String COMMAND_GET_ENCODER_STATUS = "get_encoder_status";



    //
    // Control Channel messages
    //
    public static final String COMMAND_REGISTER_INTEREST = "register_interest";
    public static final String COMMAND_REMOVE_INTEREST = "remove_interest";
    public static final String COMMAND_SEND_MSG_TO_SYSTEM = "send_msg_to_system";
    public static final String COMMAND_SEND_EVENT_TO_SYSTEM = "send_event_to_system";
    public static final String COMMAND_OPEN_SERIAL_CHANNEL = "open_serial_channel";
    /**
     * The letters are separated here, as in "open_p_t_z_channel", "setup_p_t_z_protocol" and
     * "clear_p_t_z_protocols". COMMAND_PTZ_CONTROL and COMP_INFO_PTZ write "ptz" together, so a
     * search for "ptz" finds those fields but not these three.
     */
    public static final String COMMAND_OPEN_PTZ_CHANNEL = "open_p_t_z_channel";
    public static final String COMMAND_SETUP_PTZ_PROTOCOL = "setup_p_t_z_protocol";
    public static final String COMMAND_CLEAR_PTZ_PROTOCOLS = "clear_p_t_z_protocols";
    /**
     * The add and get forms are not symmetric: "add_camera_preset_info" contains "camera_" while
     * COMMAND_GET_PRESET_INFO is "get_preset_info". Replacing "add" with "get" yields
     * "get_camera_preset_info", which no field holds.
     */
    public static final String COMMAND_ADD_PRESET_INFO = "add_camera_preset_info";
    public static final String COMMAND_GET_PRESET_INFO = "get_preset_info";
    public static final String COMMAND_ESTABLISH_CONNECTION = "establish_connection";
    public static final String COMMAND_CLOSE_CONNECTION = "close_connection";
    public static final String COMMAND_SET_STATUS = "set_status";
    public static final String COMMAND_SET_ERROR_STATE = "set_error_state";
    public static final String COMMAND_CAPTURE_FRAME = "capture_frame";
    public static final String COMMAND_STORE_FRAME = "store_frame";
    public static final String COMMAND_ENHANCE_FRAME = "enhance_frame";
    public static final String COMMAND_RELEASE_ENHANCE = "release_enhance";
    public static final String COMMAND_START_UPDATE = "start_update";
    public static final String COMMAND_CANCEL_UPDATE = "cancel_update";
    public static final String COMMAND_APPLY_UPDATE = "apply_update";
    public static final String COMMAND_GPO_SET_STATE = "gpo_set_state";
    public static final String COMMAND_SET_CONFIG_LINE_STATE = "set_config_line_state";
    public static final String COMMAND_DOWNLOAD_AND_EXECUTE = "download_and_execute";
    /**
     * From here through MAX_DOWNLOAD_RATE the fields lack the COMMAND_ prefix and their values are
     * not command names. MAX_DOWNLOAD_RATE spells out "max_download_rate" while FW_MAX_DL_RATE
     * holds the shorter "max_dl", so the two are separate keys.
     */
    public static final String OUTPUT = "output";
    public static final String FILE_URL = "file_url";
    public static final String MANIFEST_URL = "manifest_url";
    public static final String MAX_DOWNLOAD_RATE = "max_download_rate";

    //
    // Optional commands
    public static final String COMMAND_START_ARCHIVE_PLAYBACK = "start_archive_playback";
    public static final String COMMAND_STOP_ARCHIVE_PLAYBACK = "stop_archive_playback";
    public static final String COMMAND_SET_ARCHIVE_PLAYBACK_POS = "set_archive_playback_pos";
    public static final String COMMAND_SET_ARCHIVE_PLAYBACK_SPEED = "set_archive_playback_speed";
    public static final String COMMAND_LIST_ARCHIVE = "list_archive";
    public static final String COMMAND_ARCHIVE_INFO = "archive_info";
    public static final String COMMAND_LOCAL_RECORD = "local_record";
    public static final String COMMAND_ARCHIVE_SEND_KEY = "archive_send_key";
    public static final String COMMAND_ERASE_ARCHIVE = "erase_archive";
    public static final String COMMAND_INIT_ARCHIVE = "init_archive";
    public static final String COMMAND_EJECT_ARCHIVE = "eject_archive";
    public static final String COMMAND_LIST_ARCHIVE_FILES = "list_archive_files";
    public static final String COMMAND_LIST_RECORDINGS = "list_recordings";
    public static final String COMMAND_READ_ARCHIVE_FILE = "read_archive_file";
    public static final String COMMAND_ABORT_ARCHIVE_READ = "abort_archive_read";
    /**
     * Related texts use three forms: this snake_case command, PURPOSE_GOP_TRANSFER as CamelCase
     * "GopTransfer", and FEATURE_GOP_DOWNLOAD as "gop_download". No one spelling covers them all.
     */
    public static final String COMMAND_REQUEST_GOP_TRANSFER = "request_gop_transfer";	
    public static final String COMMAND_CANCEL_GOP_TRANSFER = "cancel_gop_transfer";
    public static final String COMMAND_READ_GOP = "read_gop";
    public static final String COMMAND_ABORT_GOP_READ = "abort_gop_read";
    public static final String COMMAND_GET_ARCHIVE_BOOKMARKS = "get_archive_bookmarks";
    public static final String COMMAND_ADD_ARCHIVE_BOOKMARK = "add_archive_bookmark";
    public static final String COMMAND_DELETE_ARCHIVE_BOOKMARK = "delete_archive_bookmark";
    public static final String COMMAND_GET_LOG_ENTRIES = "get_log_entries";

    // Resource locking
    public static final String COMMAND_LOCK_RESOURCE = "lock_resource";
    /**
     * Pairs with COMMAND_LOCK_RESOURCE by verb. The bare noun "resource" is held separately by
     * RESOURCE further down.
     */
    public static final String COMMAND_RELEASE_RESOURCE = "release_resource";

    public static final String COMMAND_REBOOT = "reboot";
    public static final String COMMAND_GOODBYE = "goodbye";

    public static final String COMMAND_PTZ_CONTROL = "ptz_control";
    
    // Authentication
    public static final String COMMAND_AUTHENTICATE = "authenticate";
    
    // User management commands

    public static final String COMMAND_GET_LOGINS = "get_logins";
    public static final String COMMAND_GET_PRINCIPALS = "get_principals";
    public static final String COMMAND_GET_GROUPS = "get_groups";
    public static final String COMMAND_GET_CAPABILITIES = "get_capabilities";
    public static final String COMMAND_GET_ALL_CAPABILITIES = "get_all_capabilities";
    public static final String COMMAND_SET_ALL_CAPABILITIES = "set_all_capabilities";
    public static final String COMMAND_SET_PASSWORD = "set_password";
    public static final String COMMAND_ADD_PRINCIPAL = "add_principal";
    public static final String COMMAND_SET_PRINCIPAL_COMMENT = "set_principal_comment";
    public static final String COMMAND_ADD_TO_GROUP = "add_to_group";
    public static final String COMMAND_ADD_CAPABILITY = "add_capability";
    public static final String COMMAND_WHO_HAS_CAPABILITY = "who_has_capability";
    public static final String COMMAND_REMOVE_PRINCIPAL = "remove_principal";
    public static final String COMMAND_REMOVE_CAPABILITY = "remove_capability";
    public static final String COMMAND_GET_MEMBERS = "get_members";
    public static final String COMMAND_SET_MEMBERS = "set_members";
    public static final String COMMAND_CHANGE_PRINCIPAL_NAME = "change_principal_name";
    public static final String COMMAND_CHANGE_LOGIN_NAME = "change_login_name";
    public static final String COMMAND_REMOVE_LOGIN = "remove_login";
    public static final String COMMAND_GET_AVAILABLE_CAPABILITIES = "get_available_capabilities";
    
    // Dsps specific    
    public static final String COMMAND_LIST_ACTIVATIONS = "list_activations";
    public static final String COMMAND_SET_ACTIVATION    = "set_activation";
    public static final String COMMAND_SET_NICKNAME  = "set_nickname";
    public static final String COMMAND_HIDE_ACTIVATION = "hide_activation";
    
 
    public static final String COMMAND_ECHO = "echo"; // creates responce with same inner xml as supplied message
    
    /**
     * The field names abbreviate, but both values spell out "database_", so "db_export" matches
     * neither.
     */
    public static final String COMMAND_DB_EXPORT = "database_export";
    public static final String COMMAND_DB_RESTORE = "database_restore";
    
    // alarm rules
    public static final String COMMAND_GET_ALARM_RULES = "get_alarm_rules";
    public static final String COMMAND_SET_ALARM_RULES = "set_alarm_rules";    
    
    // web api:
    // automated action mapping
    public static final String COMMAND_GET_ALARM_ACTIONS = "get_alarm_actions";
    public static final String COMMAND_GET_ENCODERS_FOR_ALARM_ACTION = "get_encoders_for_alarm_action";
    public static final String COMMAND_GET_ALARM_ACTIONS_FOR_ENCODER = "get_alarm_actions_for_encoder";
    public static final String COMMAND_GET_ENCODERS_WITH_CONTACT_TRIGGERS = "get_encoders_with_contact_triggers";
    /**
     * Unlike the other commands in this group, the value ends in "_command", giving
     * "rest_api_command".
     */
    public static final String COMMAND_REST_API = "rest_api_command";
    public static final String COMMAND_POWER_SAVE_NOTIFY = "power_save_notify";

    // Operations
    public static final String COMMAND_OPERATIONS = "operations";
    public static final String COMMAND_GET_OPERATIONS_MESSAGE = "get_operations_message";
    public static final String COMMAND_GET_OPERATIONS_MESSAGE_BLOCK = "get_operations_message_block";
    public static final String COMMAND_GET_LAST_OPERATIONS_MESSAGE_ID = "get_last_operations_message_id";
    public static final String COMMAND_GET_OPERATIONS = "get_operations";
    public static final String COMMAND_GET_OPERATION_MEMBERS = "get_operation_members";

    // Device password generation
    public static final String COMMAND_GENERATE_DEVICE_PASSWORD = "generate_device_password";
    public static final String GENERATE_DEVICE_PASSWORD_SUPPORTED_VERSIONS = "supported_versions";
    /**
     * Four of these values repeat common keys: "version" as VERSION, "salt" as SALT_TAG and
     * AUTH_DATA_SALT, "password" as PASSWORD, and "id" as ID_TAG. Only the field names tie them to
     * password generation.
     */
    public static final String GENERATE_DEVICE_PASSWORD_VERSION = "version";
    public static final String GENERATE_DEVICE_PASSWORD_SALT = "salt";
    public static final String GENERATE_DEVICE_PASSWORD_PASSWORD = "password";
    public static final String GENERATE_DEVICE_PASSWORD_ID = "id";

    public static final String COMMAND_NOTIFICATION = "notification";
    public static final String COMMAND_CAMS_COMMAND = "cams_command";
    /**
     * These four values are upper case with underscores and must be matched in that exact case;
     * "server_name" does not equal SERVER_NAME.
     */
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String SERVER_URL = "SERVER_URL";
    public static final String EVENTS_DB_DAYS_RECORD = "EVENTS_DB_DAYS_RECORD";
    public static final String EVENTS_DB_DAYS_RECORD_BATCH = "EVENTS_DB_DAYS_RECORD_BATCH";

    /**
     * GAA_ACTION, GEFAA_ACTION and GAAFE_ACTION all hold "action". GEFAA_ENCODER, GAAFE_ENCODER
     * and GEWCT_ENCODER all hold "encoder", and GEFAA_ENCODERS and GEWCT_ENCODERS both hold
     * "encoders". Within each set the fields are interchangeable by value.
     */
    public static final String GAA_ALARM_ACTIONS = "alarm_actions";
    public static final String GAA_ACTION = "action";
    public static final String GEFAA_ENCODERS = "encoders";
    public static final String GEFAA_ENCODER = "encoder";
    public static final String GEFAA_ACTION = "action";
    public static final String GAAFE_ACTIONS = "actions";
    public static final String GAAFE_ACTION = "action";
    public static final String GAAFE_ENCODER = "encoder";
    public static final String GEWCT_ENCODERS = "encoders";
    public static final String GEWCT_ENCODER = "encoder";
    // firmware update
    public static final String FW_TOTAL_SIZE = "total_size";
    public static final String FW_CHUNK_SIZE = "chunk_size";
    public static final String FW_VERSION = "version";
    public static final String FW_SIZE = "size";
    public static final String FW_MD5 = "md5";
    public static final String FW_MAX_DL_RATE = "max_dl";
    /**
     * The signature key here is the short "sig", while SIGNATURE_TAG holds "signature". FW_MD5
     * names the MD5 digest key as lower-case "md5".
     */
    public static final String FW_SIGNATURE = "sig";	
    public static final String FW_STOP_ENC = "stop";
    // enhance
    public static final String ENHANCE_WIDTH = "width";
    /**
     * ENHANCE_WIDTH and ENHANCE_HEIGHT hold the same "width" and "height" as PROFILE_WIDTH and
     * PROFILE_HEIGHT. The upsample keys use single letters, "h_upsample" and "v_upsample".
     */
    public static final String ENHANCE_HEIGHT = "height";
    public static final String ENHANCE_H_UPSAMPLE = "h_upsample";
    public static final String ENHANCE_V_UPSAMPLE = "v_upsample";	
    public static final String ENHANCE_USER = "user";
    
    // sections for XML trees
    public static final String SECTION_SETTINGS = "settings";
    public static final String SECTION_CAPTURE = "capture";

    // In common factored as the same ID is used
    // in capture_info and settings.
    public static final String CAPTURE_CURRENT_DEVICE = "current_device";
    /**
     * CAPTURE_CURRENT_INPUT and STREAM_CURRENT_INPUT both hold "current_input". The frame-rate key
     * is abbreviated to "current_fps" even though the field name spells FRAME_RATE.
     */
    public static final String CAPTURE_CURRENT_INPUT = "current_input";
    public static final String CAPTURE_CURRENT_WIDTH = "current_width";
    public static final String CAPTURE_CURRENT_HEIGHT = "current_height";
    public static final String CAPTURE_CURRENT_FRAME_RATE = "current_fps";
    public static final String CAPTURE_CURRENT_VIDEO_FORMAT = "current_video_format";
    public static final String CAPTURE_CURRENT_ANALOG_FORMAT = "current_analog_format";
	
    public static final String CAPTURE_DEVICE = "device";
    /**
     * The value is "device_input", the same as DEVICE_INPUT, not "input". CAPTURE_INPUTS_INPUT
     * below is the one that holds plain "input".
     */
    public static final String CAPTURE_INPUT = "device_input";
    public static final String CAPTURE_WIDTH = "capture_width";
    public static final String CAPTURE_HEIGHT = "capture_height";
    /**
     * Singular "analog_format", also held by ANALOG_FORMAT, differs from CAP_ANALOG_FORMAT, which
     * holds the plural "analog_formats" despite its singular field name.
     */
    public static final String CAPTURE_ANALOG_FORMAT = "analog_format";
    public static final String CAPTURE_INPUTS = "inputs";
    public static final String CAPTURE_INPUTS_INPUT = "input";
    public static final String CAPTURE_DEVICES = "devices";
    public static final String CAPTURE_DEVICES_DEVICE = "device";
    /**
     * The value contains spaces, which XML forbids in element and attribute names. It can only
     * appear as text or an attribute value.
     */
    public static final String VIEW_ALL_INPUTS = "View All Inputs"; // Bit of a kludge
    public static final String CAPTURE_CAPABILITIES = "capabilities";
    public static final String CAPTURE_CAPABILITY = "capability";
    public static final String CAP_MAX_HEIGHT = "max_height";
    public static final String CAP_MAX_WIDTH = "max_width";
    public static final String CAP_MIN_HEIGHT = "min_height";
    public static final String CAP_MIN_WIDTH = "min_width";
    public static final String CAP_MIN_FRAME_RATE = "min_frame_rate";
    public static final String CAP_MAX_FRAME_RATE = "max_frame_rate";
    public static final String CAP_WIDTH_GRANULARITY = "width_granularity";
    public static final String CAP_HEIGHT_GRANULARITY = "height_granularity";
    public static final String CAP_ANALOG_FORMAT = "analog_formats";
	
    public static final String CAPTURE_PROPERTIES = "properties";
    public static final String CAPTURE_CONTRAST = "contrast";
    public static final String CAPTURE_BRIGHTNESS = "brightness";
    /**
     * The value uses the spelling "colour", as do COLOUR and SENSOR_COLOUR, so a lookup with
     * "color" matches none of them.
     */
    public static final String CAPTURE_COLOR = "colour";
    public static final String CAPTURE_HUE = "hue";

    public static final String SECTION_CONTROL = "control";
    public static final String CONTROL_SERVER_LIST = "server_list";
    public static final String CONTROL_LICENSE_KEY = "license_key";
    public static final String CONTROL_ENCODER_NAME = "encoder_name";
    public static final String CONTROL_ENCODER_VERSION = "encoder_version";

    /**
     * ENCODER_VERSION below holds the same "software_version". The three archive fields after it
     * equal COMP_INFO_CAN_ARCHIVE, COMP_INFO_IS_ARCHIVING and COMP_INFO_IS_ARCHIVE_PRESENT value
     * for value.
     */
    public static final String ENCODER_SOFTWARE_VERSION = "software_version";
    public static final String ENCODER_SOFTWARE_BUILD = "software_build";
    public static final String ENCODER_FIRMWARE_VERSION = "firmware_version";
    public static final String ENCODER_CAN_ARCHIVE = "can_archive";
    public static final String ENCODER_IS_ARCHIVING = "is_archiving";
    public static final String ENCODER_IS_ARCHIVE_PRESENT = "is_archive_present";

    public static final String SECTION_ENCODER = "encoder";
    public static final String ENCODER_STEP = "encode_step";
    public static final String ENCODER_DUAL_STREAMS = "dual_streams";
    public static final String ENCODER_VERT_UPSAMPLE = "vert_up_sample";
    /**
     * Section names join the digit directly, as in "stream1" and "stream2". STREAM_1_NAME and its
     * siblings put underscores around it, as in "stream_1_name", so neither form can be built from
     * the other by inserting text.
     */
    public static final String SECTION_STREAM_ONE = "stream1";
    public static final String SECTION_STREAM_TWO = "stream2";
    /**
     * Bandwidth keys come in two forms. "min_bandwidth" and "max_bandwidth" are shared with
     * PROFILE_MINIMUM_BANDWIDTH and PROFILE_MAXIMUM_BANDWIDTH. "min_bw" and "max_bw" belong to
     * STREAM_MIN_BW and STREAM_MAX_BW.
     */
    public static final String STREAM_MIN_BANDWIDTH = "min_bandwidth";
    public static final String STREAM_MAX_BANDWIDTH = "max_bandwidth";
    public static final String ENCODER_WIDTH = "encode_width";
    public static final String ENCODER_HEIGHT = "encode_height";
    public static final String ENCODER_ARCHIVING = "archiving";
    public static final String ENCODER_ENCODING = "encoding";
    public static final String ENCODER_UP_TIME = "up_time";
    public static final String ENCODER_VERSION = "software_version";
    /**
     * Snake case "encoder_id" here, but PRESETS_ENCODERID and BOOKMARK_ENCODERID hold camel-case
     * "encoderId". XML names are case-sensitive, so the two forms never match.
     */
    public static final String ENCODER_ID = "encoder_id";
    /* vieworstream params */
    public static final String UUID = "uuid";
    public static final String ENCODER_SETTINGS = "encoder_settings";
	
    /**
     * More than twenty fields hold "name", among them STREAM_NAME, HELLO_NAME, PROFILE_NAME,
     * CAMERA_NAME and FEATURE_NAME, so the word alone identifies no particular element.
     */
    public static final String CONTROL_STREAM_NAME = "name";
    public static final String OPEN_PROTOCOL = "protocol";
    public static final String OPEN_TYPE = "type";
    /**
     * OPEN_TRANSPORT, STREAM_TRANSPORT and CON_INFO_TRANSPORT all hold "transport". The TRANSPORT_
     * values near the top are lower-case words such as "tcp", plus the null TRANSPORT_ANY.
     */
    public static final String OPEN_TRANSPORT = "transport";
    public static final String OPEN_PORT = "port";
    public static final String OPEN_SESSION = "session";
    public static final String OPEN_GROUP = "group";
    public static final String OPEN_VIEWER_TIMEOUT = "viewer_timeout";
    /**
     * Same "server_address" as SERVER_ADDRESS further down. OPEN_ADDRESSES adds only an "es"
     * ending, so a startsWith test on "server_address" also accepts "server_addresses".
     */
    public static final String OPEN_ADDRESS = "server_address";
    public static final String OPEN_ADDRESSES = "server_addresses";
    public static final String STREAM_NAME = "name";
    /**
     * "stream_idx" is also held by BW_ADJUST_STREAM_INDEX and REQUEST_KEYFRAME_STREAM_INDEX.
     * CAPTURE_INDEX and the preset index fields use the shorter "idx".
     */
    public static final String STREAM_INDEX = "stream_idx";
    public static final String STREAM_TYPE = "type";
    public static final String STREAM_TRANSPORT = "transport";
    /**
     * The key is lower case, while the values grouped under "Various stream purposes" are
     * CamelCase, such as "HiRes" and "Video". Exact comparison must keep their case.
     */
    public static final String STREAM_PURPOSE = "purpose";
    public static final String STREAM_MAX_LATENCY = "max_latency";
    /**
     * Stream fields use the long "bandwidth_modifier", but PROFILE_BW_MODIFIER holds
     * "bw_modifier". The two strings do not match each other.
     */
    public static final String STREAM_BW_MODIFIER = "bandwidth_modifier";
    public static final String STREAM_MAX_BW = "max_bw";
    public static final String STREAM_MIN_BW = "min_bw";
    public static final String STREAM_PROFILE = "profile";
    public static final String STREAM_USER = "stream_user";
	
    public static final String STREAM_CAMERA_DATA = "camera_control_data";
    /*
     * Note: The "type" tag string here means the following in relation to control protocols:
     * Control protocols (PTZs) now have separate definitions for the protocol, their interfaces
     * and their transports.
     */
    public static final String STREAM_CAMERA_TYPE = "type";
    /**
     * Same text as CAMERA_V200_TYPE, "camera_type", while STREAM_CAMERA_TYPE above it holds only
     * "type".
     */
    public static final String STREAM_CAMERA_TYPE_200 = "camera_type";
    public static final String STREAM_CURRENT_INPUT = "current_input";
    public static final String STREAM_PTZ_DEMO = "ptz_demo";
	
    public static final String STREAM_CAMERA_INPUTS = "camera_inputs";
    public static final String STREAM_CAMERA_INPUT = "input";
    public static final String STREAM_CAMERA_NAME = "name";
    public static final String STREAM_CAMERA_ENABLED = "enabled";
    public static final String STREAM_CAMERA_PTZ_ENABLED = "ptz_enabled";
	
    // This refers to the PTZ id.
    public static final String STREAM_CAMERA_ID = "id";	
    
    /**
     * Preset counts are spelled four ways: "max_presets" here and in PRESETS_MAX_NUM,
     * "number_of_presets" in STREAM_NUM_PRESETS, "num_presets" in CAMERA_NUM_PRESETS, and
     * "camera_num_presets" in CAMERA_V200_NUM_PRESETS.
     */
    public static final String STREAM_MAX_PRESETS = "max_presets";
    public static final String STREAM_NUM_PRESETS = "number_of_presets";
    public static final String STREAM_PRESET_NAMES = "preset_names";
    public static final String STREAM_PRESETS = "presets";
    public static final String STREAM_PRESET = "preset";
    public static final String STREAM_PRESET_INPUT = "input";	
    public static final String STREAM_PRESET_NAME = "name";
    public static final String STREAM_PRESET_IDX = "idx";	
    public static final String STREAM_PRESET_ID = "id";	
    
    // Various stream purposes.
    public static final String PURPOSE_CAM_CONTROL = "CameraControl";
    public static final String PURPOSE_HI_RES = "HiRes";
    public static final String PURPOSE_PASS_THRU = "PassThru";
    public static final String PURPOSE_UPDATE = "Update";
    public static final String PURPOSE_ARCHIVE_UPLOAD = "ArchiveUpload";
    /**
     * "IPPassThru".endsWith(PURPOSE_PASS_THRU) is true, because "PassThru" is its suffix. Only an
     * equals test keeps IP pass-through apart from plain pass-through.
     */
    public static final String PURPOSE_IP_PASS_THRU = "IPPassThru";
    public static final String PURPOSE_GOP_TRANSFER = "GopTransfer";
    public static final String PURPOSE_VIDEO = "Video";

    public static final String GET_STREAM_ALREADY_OPEN = "stream_already_open";

    public static final String HELLO_NAME = "name";
    public static final String HELLO_SERVER = "server";
    public static final String HELLO_ROLE = "role";
    public static final String HELLO_VERSION = "version";
    public static final String HELLO_MIN_VERSION = "minimum_server_version";
    public static final String HELLO_SESSION = "session";
    public static final String HELLO_CLOSE_TIMEOUT = "close_timeout";
    public static final String HELLO_CUSTOM = "custom";
    /**
     * The key is the short "compress". The COMPRESSION_ values under "Values" are capitalised
     * words such as "Deflate".
     */
    public static final String HELLO_COMPRESSION = "compress";		

    public static final String HELLO_SENDER_ID = "sender_id";
    public static final String HELLO_TRIGGER = "trigger";
	
    /**
     * These four values have no underscores, for example "devicetype" and "customhostid".
     * HELLO_NICK_NAME and HELLO_META_DATA hold the same "nickname" and "metadata" as NICKNAME and
     * METADATA.
     */
    public static final String HELLO_DEVICE_TYPE = "devicetype";
    public static final String HELLO_CUSTOM_HOSTID = "customhostid";
    public static final String HELLO_NICK_NAME = "nickname";
    public static final String HELLO_META_DATA = "metadata";

    public static final String HELLO_GRACE_REMAINING = "grace_period_remaining";
    public static final String HELLO_LICENSE_COUNT = "license_count";
    public static final String HELLO_AVAIL_LICENSES = "avail_licenses";
    public static final String HELLO_CHALLENGE = "challenge";
    /**
     * Identical to MAINTENANCE_ENDS, "maint_ends", so either field reads or writes the same key.
     */
    public static final String HELLO_MAINTENANCE_ENDS = "maint_ends";
    public static final String HELLO_RELEASE_DATE = "rel_date";
    public static final String HELLO_SERVER_UUID = "server_uuid";
    public static final String HELLO_WEB_UI = "web_ui";
    public static final String HELLO_CLUSTER_CAPABLE = "cluster_capable";
    public static final String HELLO_FIPS_CAPABLE = "fips_capable";
    /**
     * Abbreviated to "opt_pkt_size", whereas PROFILE_OPTIMAL_PACKET_SIZE holds "optimal_pkt_size".
     * A value written under one key is not found under the other.
     */
    public static final String HELLO_OPT_PKT_SIZE = "opt_pkt_size";
    public static final String HELLO_SWITCH_TO_PREFERRED_WHILE_STREAMING = "switch_to_preferred_while_streaming";
    public static final String HELLO_HANDSHAKE_VERSION = "handshake_version";
    public static final String HELLO_AUTHENTICATE = "authenticate";
    public static final String HELLO_STREAMS = "streams";
    public static final String HELLO_FEATURES = "features";
    public static final String HELLO_STREAM_PROFILES_API_LEVELS = "stream_profiles_api_levels";
    
    // Prefixes for the custom host id sent in the hello
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_IMEI = "imei:";
    /**
     * Each prefix ends in one colon and contains no other, so splitting a host id at its first
     * colon recovers the prefix even when the identifier after it holds colons. "wmac:" and
     * "btmac:" end with "mac:": a contains("mac:") test accepts all three, while
     * startsWith(HELLO_CUSTOM_HOSTID_PREFIX_MAC) accepts only the bare form. MACHINE_GUID and
     * PRODUCT_ID use hyphens, not underscores.
     */
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_WMAC = "wmac:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_BTMAC = "btmac:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_ANDROIDID = "androidid:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_BUILDSERIAL = "buildserial:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_APPLEID = "appleid:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_MAC = "mac:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_MACHINE_GUID = "machine-guid:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_PRODUCT_ID = "product-id:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_HDD_SERIAL = "hddserial:";
    public static final String HELLO_CUSTOM_HOSTID_PREFIX_UUID = "uuid:";
    
    public static final String HELLO_VIEWER_CACHE_USERNAME_PASSWORD = "viewer_cache_username_password";
    public static final String HELLO_VIEWER_ENCRYPTION = "viewer_encryption"; // note this is not sent in the HELLO, but in the CONNECT command of render viewers
    
    // dsps specific
    public static final String HOST_ID = "host_id";
    public static final String ACTIVATION_DATE = "activation_date";
    public static final String NICKNAME = "nickname";
    public static final String PHONE_NUM = "phone_num";
    public static final String ACTIVATE = "activate";
    public static final String HIDE = "hide";
    /**
     * Six count keys abbreviate: "total_hw_enc", "used_hw_enc", "total_sw_view", "used_sw_view",
     * "total_sw_enc" and "used_sw_enc". The mobile, bridge, Windows, IP-soft and SDK groups spell
     * their device words out.
     */
    public static final String TOTAL_HW_ENCODERS  = "total_hw_enc";
    public static final String USED_HW_ENCODERS   = "used_hw_enc";
    public static final String TOTAL_SW_VIEWERS   = "total_sw_view";
    public static final String USED_SW_VIEWERS    = "used_sw_view";
    public static final String TOTAL_MOBILE_ENCODERS = "total_mobile_enc";
    public static final String USED_MOBILE_ENCODERS  = "used_mobile_enc";
    public static final String TRIAL_MOBILE_ENCODERS = "trial_mobile_enc";
    public static final String TOTAL_SW_ENCODERS     = "total_sw_enc";
    public static final String USED_SW_ENCODERS      = "used_sw_enc";
    public static final String TRIAL_SW_ENCODERS     = "trial_sw_enc";
    public static final String TOTAL_ONVIF_BRIDGE	= "total_onvif_bridge";
    public static final String USED_ONVIF_BRIDGE		= "used_onvif_bridge";
    public static final String TRIAL_ONVIF_BRIDGE	= "trial_onvif_bridge";
    public static final String TOTAL_WINDOWS_ENCODERS = "total_windows_encoder";
    public static final String USED_WINDOWS_ENCODERS = "used_windows_encoder";
    public static final String TRIAL_WINDOWS_ENCODERS = "trial_windows_encoder";
    public static final String TOTAL_IPSOFT			 = "total_ip_soft_encoder";
    public static final String USED_IPSOFT           = "used_ip_soft_encoder";
    public static final String TRIAL_IPSOFT          = "trial_ip_soft_encoder";
    public static final String TOTAL_WIN_SDK_ENCODERS = "total_win_encoder_sdk";
    public static final String USED_WIN_SDK_ENCODERS = "used_win_encoder_sdk";
    public static final String TRIAL_WIN_SDK_ENCODERS = "trial_win_encoder_sdk";
    public static final String MAINTENANCE_ENDS  = "maint_ends";
    public static final String EXPIRY_DATE       = "expiry_date";
    
    /**
     * Prefixing "total_" works for some types and not others. "total_" + DEVICE_TYPE_IPSOFT gives
     * "total_ip_soft_encoder", which equals TOTAL_IPSOFT. "total_" + DEVICE_TYPE_HW_ENCODER gives
     * "total_hw_encoder", but TOTAL_HW_ENCODERS holds "total_hw_enc". DEVICE_TYPE_MOBILE_VIEWER
     * has no total, used or trial field at all.
     */
    public static final String DEVICE_TYPE_HW_ENCODER = "hw_encoder";
    public static final String DEVICE_TYPE_SW_VIEWER = "sw_viewer";
    public static final String DEVICE_TYPE_SW_ENCODER = "sw_encoder";
    public static final String DEVICE_TYPE_MOBILE_VIEWER = "mobile_viewer";
    public static final String DEVICE_TYPE_MOBILE_ENCODER = "mobile_encoder";
    public static final String DEVICE_TYPE_ONVIF_BRIDGE = "onvif_bridge";
    
    public static final String DEVICE_TYPE_WINDOWS_ENCODER      = "windows_encoder";
    public static final String DEVICE_TYPE_IPSOFT               = "ip_soft_encoder";
    public static final String DEVICE_TYPE_WINDOWS_ENCODER_SDK = "win_encoder_sdk";
    
    //
    // Values
    //
    public static final String COMPRESSION_DEFLATE = "Deflate";
    /**
     * The values are capitalised, so "deflate" is not equal to COMPRESSION_DEFLATE.
     * "Deflate2".startsWith(COMPRESSION_DEFLATE) is true, so only equals tells the three deflate
     * values apart.
     */
    public static final String COMPRESSION_DEFLATE2 = "Deflate2";
    public static final String COMPRESSION_DEFLATE3 = "Deflate3";
    public static final String COMPRESSION_HUFFMAN = "Huffman";

    /**
     * "stream" is also held by BW_ADJUST_STREAM, STREAM_ERROR_STREAM, STATUS_STREAM,
     * REQUEST_KEYFRAME_STREAM, SEQ_NUMS_RESET_STREAM and STREAM_INFO_STREAM.
     */
    public static final String DROP_STREAM = "stream";
    public static final String DROP_STREAM_NAME = "stream_name";
    public static final String DROP_INCOMING = "incoming";
    public static final String DROP_OUTGOING = "outgoing";
    public static final String DROP_REASON = "reason";
    public static final String DROP_REASON_ORPHANED = "orphaned";
    public static final String DROP_REASON_NO_CLIENTS = "no_clients";
    public static final String DROP_REASON_LAGGER = "lagger";
    public static final String DROP_REASON_KICKED = "kicked";
    public static final String DROP_REASON_OPEN_FAILED = "open_failed";
    public static final String DROP_REASON_REPAIR_FAILED = "repair_failed";
    public static final String DROP_REASON_WAKE_UP_FAILED = "wake_up_failed";
	
    public static final String COMP_INFO_PRODUCT_NAME = "product";
    public static final String COMP_INFO_PRODUCT_VERSION = "version";
    public static final String COMP_INFO_BUILD = "build";
    public static final String COMP_INFO_FIRMWARE = "firmware";
    public static final String COMP_INFO_UPTIME = "uptime";
    public static final String COMP_INFO_MODEL = "model";
    /**
     * Bare "mac" as a component-info key, distinct from the host-id prefix "mac:", which carries a
     * trailing colon.
     */
    public static final String COMP_INFO_MAC_ADDR = "mac";
    public static final String COMP_INFO_SERIAL_NUM = "serial";
    public static final String COMP_INFO_VENDOR = "vendor";
    public static final String COMP_INFO_IMEI = "imei";
    public static final String COMP_INFO_IMEI_B = "imei_b";
    public static final String COMP_INFO_IMSI = "imsi";
    public static final String COMP_INFO_IMSI_B = "imsi_b";
    public static final String COMP_INFO_NO_CRYPTO = "no_crypto";	
    public static final String COMP_INFO_PTZ = "ptz";
    public static final String COMP_INFO_VIRTUAL_PTZ = "virtual_ptz";
    public static final String COMP_INFO_ENHANCE = "enhance";
    public static final String COMP_INFO_CAN_ARCHIVE = "can_archive";
    public static final String COMP_INFO_IS_ARCHIVE_PRESENT = "is_archive_present";
    public static final String COMP_INFO_IS_ARCHIVING = "is_archiving";
    public static final String COMP_INFO_ARCHIVE_PLAYBACK = "archive_playback";
    public static final String COMP_INFO_MOTION = "motion";
    /**
     * Short forms "alarm_in" and "alarm_out" differ from ALARM_INPUT and ALARM_OUTPUT, which hold
     * "alarm_input" and "alarm_output".
     */
    public static final String COMP_INFO_ALARM_INPUT = "alarm_in";
    public static final String COMP_INFO_ALARM_OUTPUT = "alarm_out";
    public static final String COMP_INFO_FACE_DETECT  = "face_detect";
    
    public static final String COMP_INFO_MODEM_MODEL = "modem_model";
	
    public static final String COMP_INFO_CAP_HASH = "capabilities_hash";
	
    public static final String CAPTURE_INDEX = "idx";
    /**
     * Holds the same "max" as MAX in the range group near the end. CAPTURE_DIMENSIONS equals
     * PROFILE_DIMS as "dims".
     */
    public static final String MAX_INDICES = "max";
    public static final String CAPTURE_DIMENSIONS = "dims";
    public static final String CAPTURE_START_IDX = "start_idx";
    public static final String CAPTURE_OFFSETS = "offsets";
    public static final String CAPTURE_ID = "id";
    public static final String CAPTURE_QUALITY = "quality";

    // Archive Playback Player
    public static final String ARCHIVE_TIME = "time";
    public static final String ARCHIVE_SPEED = "speed";
    public static final String ARCHIVE_MINS_FILTER = "mins";
    public static final String ARCHIVE_HOURS_FILTER = "hours";
    public static final String ARCHIVE_DAYS_FILTER = "days";
    public static final String ARCHIVE_AVAIL_DAYS = "avail_days";
    public static final String ARCHIVE_AVAIL_HOURS = "avail_hours";
    public static final String ARCHIVE_AVAIL_MINS = "avail_mins";
    public static final String ARCHIVE_DATE = "date";
    public static final String ARCHIVE_SIZE = "size";
    public static final String ARCHIVE_USED = "used";
    public static final String ARCHIVE_PRESENT = "present";
    public static final String ARCHIVE_NUM_DISKS = "num_disks";
    /**
     * Upper-case "OFF", shared with PROFILE_OFF and PASS_THRU_MODE_OFF. "off" compares unequal
     * under equals and equal only under equalsIgnoreCase.
     */
    public static final String ARCHIVE_DISABLED = "OFF";
    public static final String ARCHIVE_GAPS = "gaps";
    public static final String ARCHIVE_MORE = "more";
    public static final String OFFSET_TAG = "offset";
    public static final String ARCHIVE_RECORD_MODE = "rec_mode";
    public static final String ARCHIVE_X200_4 = "X200-4";
    public static final String ARCHIVE_X200_16 = "X200-16";
    public static final String ARCHIVE_X300_4 = "X300-4";
    public static final String ARCHIVE_X300_16 = "X300-16";
    public static final String ARCHIVE_TRANSVU = "TransVuCompact";
    public static final String ARCHIVE_SDADVANCED = "SDAdvanced";


	

    // ArchivePlayer
    public static final String START_TIME = "start_time";
    /**
     * START_TIME and END_TIME hold "start_time" and "end_time". The paged-query fields TIME_START
     * and TIME_END hold plain "start" and "end", so the pairs do not match.
     */
    public static final String END_TIME = "end_time";

    public static final String FILE_TAG = "file";
    public static final String NAME_TAG = "name";
    public static final String DURATION_TAG = "duration";
    /**
     * "size" is also held by ARCHIVE_SIZE, FW_SIZE and LAYOUT_SIZE. CHUNK_SIZE_TAG equals
     * FW_CHUNK_SIZE as "chunk_size".
     */
    public static final String SIZE_TAG = "size";
    public static final String POS_TAG = "pos";
    public static final String LENGTH_TAG = "length";
    public static final String BITRATE_TAG = "bit_rate";
    public static final String ID_TAG = "id";
    public static final String DESC_TAG = "desc";
    public static final String CHUNK_SIZE_TAG = "chunk_size";
    public static final String WATERMARK_TAG = "watermark";
    public static final String METADATA = "metadata";
    public static final String SIGNATURE_TAG = "signature";
    public static final String NONCE_TAG = "nonce";
    public static final String DIGEST_TAG = "digest";
    public static final String SALT_TAG = "salt";
	
    public static final String LOG_NAME = "log";
    /**
     * LOG_NAME is "log" while RETURNED_LOG_NAME is the generic "name". The field names suggest a
     * pair, but the two values are unrelated strings.
     */
    public static final String RETURNED_LOG_NAME = "name";

    // /control_info/control_list
    public static final String CONTROL = "control";
    public static final String CONTROL_ROLE = "role";
    public static final String CONTROL_VERSION = "version";
    public static final String CONTROL_NAME = "name";
    public static final String CONTROL_STATE = "state";
    public static final String CONTROL_REM_ADDRESS = "remote_address";
    public static final String CONTROL_LOC_ADDRESS = "local_address";
    public static final String CONTROL_IDLE = "idle_time";
    public static final String CONTROL_CONNECTED_TIME = "connected_time";
    /**
     * "encryption" equals CON_INFO_ENCRYPTION, whereas STREAM_INFO_ENCRYPTION holds only "enc".
     */
    public static final String CONTROL_ENCRYPTION = "encryption";

    // Values
    public static final String ROLE_ENCODER = "encoder";
    public static final String ROLE_VIEWER = "viewer";
    public static final String ROLE_SERVER = "server";
    public static final String ROLE_WEB_API = "web_api";
    public static final String ROLE_MONITOR = "monitor";
    public static final String ROLE_MANAGER = "manager";
    public static final String ROLE_DECODER = "decoder";
    /**
     * The five state values are lower case. STATE_ERROR holds the same "error" as ERROR, so the
     * top-level error word and this state are the same text.
     */
    public static final String STATE_OK = "ok";
    public static final String STATE_DISCONNECTED = "disconnected";
    public static final String STATE_ERROR = "error";
    public static final String STATE_UNAUTHENTICATED = "unauthenticated";
    public static final String STATE_HUNG_UP = "hung_up";

    // Monitor event type
    public static final String TYPE_VIDEO = "video";
    /**
     * TYPE_VIDEO and TYPE_DATA equal CON_INFO_VIDEO and CON_INFO_DATA. STREAM_INFO_DATA also holds
     * "data".
     */
    public static final String TYPE_DATA  = "data";
	
    // BW ADJUST event
    public static final String BW_ADJUST_STREAM = "stream";
    public static final String BW_ADJUST_BANDWIDTH = "bandwidth";
    public static final String BW_ADJUST_STREAM_INDEX = "stream_idx";
    public static final String SHARED_RES = "shared_res";
	
    // Streaming Error Data
    public static final String STREAM_ERROR_STREAM = "stream";
	
    // general status event data
    public static final String STATUS_STREAM = "stream";
    public static final String STATUS_STATE = "state";
    public static final String STATUS_KEY = "key";
    public static final String STATUS_TIME = "time";
    public static final String STATUS_ENCODER = "encoder";
    public static final String STATUS_ADDITONAL_EVENTS = "additional_events";
    public static final String STATUS_ENCODERS = "encoders";
    public static final String STATUS_FILTER = "filter";

    public static final String STATUS_RETRIEVE_ALL = "all";
	
    // status values

    public static final String STATUS_ENCODER_CONNECTING = "encoder_connecting";
    /**
     * Three encoder values (connecting, disconnected, reconnected) sit alongside four stream
     * values that add "stream_connected". Each keeps its "encoder_" or "stream_" prefix, so a
     * prefix test separates the two groups.
     */
    public static final String STATUS_ENCODER_DISCONNECTED = "encoder_disconnected";
    public static final String STATUS_ENCODER_RECONNECTED = "encoder_reconnected";
    public static final String STATUS_STREAM_DISCONNECTED = "stream_disconnected";
    public static final String STATUS_STREAM_RECONNECTED = "stream_reconnected";
    public static final String STATUS_STREAM_CONNECTING = "stream_connecting";
    public static final String STATUS_STREAM_CONNECTED = "stream_connected";

    // RTSP encoder / viewer status values
    public static final String STATUS_BUFFERING = "buffering";
    public static final String STATUS_CAM_CONNECT_FAILED = "cam_connect_failed";
    public static final String STATUS_CAM_BAD_PARAMS = "cam_bad_params";
    public static final String STATUS_CAM_ENC_CONNECT_FAILED = "cam_enc_conn_failed";
    public static final String STATUS_CAM_OPEN_FAILED = "cam_open_failed";
    public static final String STATUS_NO_LOCAL_SYSTEM = "no_local_system";

    // remote_muxer event data
    public static final String REQUEST_KEYFRAME_STREAM = "stream";
    public static final String REQUEST_KEYFRAME_STREAM_INDEX = "stream_idx";

    // clients should clear all sequence tags for the given stream when this event is received
    public static final String SEQ_NUMS_RESET_STREAM = "stream";

    // stream_info/connection_list
    public static final String STREAM_INFO_ENCODER = "encoder";
    public static final String STREAM_INFO_NAME = "name";
    public static final String STREAM_INFO_CONNECTED = "connected";
    public static final String STREAM_INFO_BW = "bw";
    public static final String STREAM_INFO_PROFILE = "profile";
    public static final String STREAM_INFO_SIGNAL = "signal";
    public static final String STREAM_INFO_ENCRYPTION = "enc";
    public static final String STREAM_INFO_STREAM = "stream";
    public static final String STREAM_INFO_DATA = "data";
    public static final String STREAM_INFO_PURPOSE = "purpose";
    public static final String STREAM_INFO_VIEW_ARCHIVE = "view_archive";
    public static final String STREAM_INFO_ALLOW_RECORD = "allow_record";

    // pre-defined profiles
    public static final String STREAM_INFO_BASIC = "basic";

    // connection_info=/network_list
    public static final String CON_INFO_VIDEO = "video";
    public static final String CON_INFO_DATA = "data";
    public static final String CON_INFO_INCOMING = "incoming";
    public static final String CON_INFO_OUTGOING = "outgoing";
    public static final String CON_INFO_NAME = "name";
    public static final String CON_INFO_PURPOSE = "purpose";
    public static final String CON_INFO_COMP_NAME = "component_name";
    public static final String CON_INFO_USERNAME = "username"; // controlchannel
    public static final String CON_INFO_ROLE = "role"; // controlchannel
    public static final String CON_INFO_STATE = "state";
    public static final String CON_INFO_TRANSPORT = "transport";
    public static final String CON_INFO_LOCAL = "local_address";
    public static final String CON_INFO_LOCAL_PORT = "local_port";
    public static final String CON_INFO_REMOTE = "remote_address";
    public static final String CON_INFO_REMOTE_PORT = "remote_port";
    public static final String CON_INFO_CONNECTED_TIME = "connected_time";
    /**
     * Two different keys: "connection_timestamp" here and "connected_time" in
     * CON_INFO_CONNECTED_TIME and CONTROL_CONNECTED_TIME.
     */
    public static final String CON_INFO_CONNECTION_TIMESTAMP = "connection_timestamp";
    public static final String CON_INFO_INC_BW = "inc_bw";
    public static final String CON_INFO_OUT_BW = "out_bw";
    public static final String CON_INFO_TOTAL_SENT= "total_sent";
    public static final String CON_INFO_TOTAL_RCVD = "total_rcvd";
    public static final String CON_INFO_ENCRYPTION = "encryption";
    public static final String CON_INFO_TYPE = "type";

    // stream_info connection_info=/network_list tuple tags
    public static final String CON_INFO_CONNECTION = "connection";
	
    // stream_info=/stream_list
    public static final String CON_INFO_BW_ONLY = "bw_only";
	
    // SERVER AUTH
    public static final String AUTH_OPTIONS = "options";	

    // AUTH PARAMETERS List - data in auth element
    public static final String AUTH_MODULE = "auth_module";
    public static final String SUPPORTED_AUTH_MODULES = "supported_auth_modules";
    public static final String AUTH_DATA_SALT = "salt";
    public static final String AUTH_DATA_USERNAME = "username";
    public static final String AUTH_DATA_HASH = "hash";
    public static final String AUTH_DATA_NEW_PASSWORD = "new_password";
    /**
     * Singular "password_encryption_mode"; AUTH_PASSWORD_ENCRYPTION_MODES holds the plural
     * "password_encryption_modes". A startsWith test on the singular also accepts the plural.
     */
    public static final String AUTH_DATA_NEW_PASSWORD_ENCRYPTION_MODE = "password_encryption_mode";
    public static final String AUTH_ADDITIONAL_FACTOR = "additional_factor";
    public static final String AUTH_DEVICE_PASSWORD_ID = "device_password_id";
    public static final String AUTH_PASSWORD_RESET_REASON = "password_reset_reason";
    public static final String AUTH_PASSWORD_RESET_ERROR = "password_reset_error";
    /**
     * These differ from the password-policy fields near the end. "password_min_length" here is not
     * PASSWORD_MINIMUM_LENGTH's "password_minimum_length", so each side matches only its own text.
     */
    public static final String AUTH_PASSWORD_MIN_LENGTH = "password_min_length";
    public static final String AUTH_PASSWORD_MAX_LENGTH = "password_max_length";
    public static final String AUTH_PASSWORD_REQUIRES_NONALPHA = "password_requires_nonalpha";
    public static final String AUTH_PASSWORD_REQUIRES_NUMBER = "password_requires_number";
    /**
     * The value, "password_requries_uppercase", is a different string from
     * AUTH_PASSWORD_REQUIRES_UPPERCASE's "password_requires_uppercase". equals between them is
     * false, so each matches only text spelled exactly as its own value.
     */
    public static final String AUTH_PASSWORD_REQUIRES_UPPERCASE_TYPO_USE_FOR_TVI_MESSAGES
    = "password_requries_uppercase";
    public static final String AUTH_PASSWORD_REQUIRES_UPPERCASE = "password_requires_uppercase";
    public static final String AUTH_PASSWORD_REUSE_PERIOD = "password_reuse_period";
    public static final String AUTH_PASSWORD_NONCE = "password_nonce";
    public static final String AUTH_PASSWORD_ENCRYPTION_MODES = "password_encryption_modes";
    public static final String AUTH_PASSWORD_CUSTOM_DICTIONARY_ENTRY = "password_custom_dictionary_entry";
    public static final String AUTH_PASSWORD_INBUILT_DICTIONARY_ENTRY = "password_inbuilt_dictionary_entry";
    public static final String AUTH_PASSWORD_NUMBER_CONSECUTIVE_CHARACTERS = "password_number_consecutive_characters";
    public static final String AUTH_PASSWORD_EXPIRY_PERIOD = "password_expiry_period";
    public static final String AUTH_EMERGENCY_CODE = "emergency_code";
    public static final String AUTH_TOTP_CODE = "totp_code";
    public static final String ENROLMENT_REQUIRED = "enrol_required";

    /**
     * The cipher values use hyphens, "aes-cbc-256" and "aes-cbc-128". They differ only in the
     * trailing number, so a startsWith("aes-cbc") test accepts both.
     */
    public static final String AES_CBC_256= "aes-cbc-256";
    public static final String AES_CBC_128 = "aes-cbc-128";

    // SCRAM AUTH PARAMETERS - data in auth element
    public static final String SCRAM_USERNAME = "scram_username";
    public static final String SCRAM_NONCE = "scram_nonce";
    /**
     * The value mixes an underscore with hyphens, "scram_gs2-cbind-flag". Hyphens are legal in XML
     * names, so it works as an element or attribute name.
     */
    public static final String SCRAM_GS2_CBIND_FLAG = "scram_gs2-cbind-flag";
    public static final String SCRAM_PROOF = "scram_proof";
    public static final String SCRAM_ITERATIONS = "scram_iterations";
    public static final String SCRAM_SALT = "scram_salt";
    /**
     * Both values are single lower-case letters, "n" here and "y" below. equals does not match "N"
     * or "yes".
     */
    public static final String SCRAM_NO_CLIENT_SUPPORT = "n";
    public static final String SCRAM_NO_SERVER_SUPPORT = "y";

    // profile_list
    public static final String PROFILES = "profiles";
    public static final String PROFILES_VERSION = "version";
    public static final String PROFILE = "profile";
    public static final String PROFILE_FILTER = "filter";
    public static final String PROFILE_TWO = "second_stream_profile";
    public static final String TIMEOUT = "timeout";

    /**
     * These are display-style values. Several contain spaces, a slash or parentheses, which XML
     * forbids in names but allows in text and attribute values.
     */
    public static final String PROFILE_OFF = "OFF";
    public static final String PROFILE_GLOBALSTAR = "GlobalStar";
    public static final String PROFILE_GSM = "GSM";
    public static final String PROFILE_GPRS = "GPRS";
    public static final String PROFILE_SPRINT_3G = "Sprint 3G";
    public static final String PROFILE_3G = "3G/UMTS";
    public static final String PROFILE_INMARSAT = "INMARSAT";
    public static final String PROFILE_LINKSYS_3G = "Linksys 3G";
    /**
     * "LAN (TCP)" and "LAN2" both start with PROFILE_LAN's "LAN", so a prefix test cannot tell the
     * three apart. Only equals does.
     */
    public static final String PROFILE_LAN = "LAN";
    public static final String PROFILE_LAN_TCP = "LAN (TCP)";
    public static final String PROFILE_LAN2 = "LAN2";

    /**
     * The field name begins START_UPDATE, but the value is "download_complete", with no "update"
     * in it.
     */
    public static final String START_UPDATE_COMPLETE = "download_complete";

    public static final String PROFILE_NAME = "name";
    // timeout
    public static final String PROFILE_TIMEOUT = "timeout";
    public static final String PROFILE_BW_MODIFIER = "bw_modifier";
    public static final String PROFILE_MAXIMUM_LATENCY = "max_latency";
    public static final String PROFILE_OPTIMAL_PACKET_SIZE = "optimal_pkt_size";
    public static final String PROFILE_MAXIMUM_PACKET_DELAY = "max_pkt_delay";
    public static final String PROFILE_MAXIMUM_RTT = "rtt";
    public static final String PROFILE_PREFER_TCP = "prefer_tcp";
    public static final String PROFILE_KEEP_ALIVE_INTERVAL = "keep_alive_interval";
    public static final String PROFILE_MAXIMUM_BANDWIDTH = "max_bandwidth";
    public static final String PROFILE_MINIMUM_BANDWIDTH = "min_bandwidth";
    public static final String PROFILE_CHANNEL_BANDWIDTH = "channel_bandwidth";
    public static final String PROFILE_BANDWIDTH_RAMP = "bandwidth_ramp";
    public static final String PROFILE_BANDWIDTH_SAVER = "bandwidth_saver";
    public static final String PROFILE_DUAL_STREAM_CAPABLE = "dual_stream_capable";
    // stream size
    public static final String PROFILE_DIMS = "dims";
    public static final String PROFILE_HEIGHT = "height";
    public static final String PROFILE_WIDTH = "width";
    public static final String PROFILE_FIELD = "field";
    public static final String PROFILE_FRAME_STEP = "frame_step";
    /**
     * Three spellings for vertical upsampling exist: "vertical_up_sample" here, "vert_up_sample"
     * in ENCODER_VERT_UPSAMPLE, and "v_upsample" in ENHANCE_V_UPSAMPLE.
     */
    public static final String PROFILE_VERTICAL_UP_SAMPLE = "vertical_up_sample";
    public static final String PROFILE_I_FRAME_INTERVAL = "i_frame_interval";
    // audio details
    public static final String PROFILE_USE_AUDIO = "use_audio";
    public static final String PROFILE_AUDIO_CODEC = "audio_codec";
    /**
     * AUDIO_CODEC_MODE further down holds only "mode". The full "audio_codec_mode" exists here
     * alone.
     */
    public static final String PROFILE_AUDIO_CODEC_MODE = "audio_codec_mode";
    /**
     * Same "audio_channels" as AUDIO_CAPTURE_CHANNELS, while AUDIO_CHANNELS holds plain
     * "channels". Picking by field name can therefore give the wrong key.
     */
    public static final String PROFILE_AUDIO_CHANNELS = "audio_channels";

    // settings
    public static final String CONNECTION_METHOD = "connection_method";
	
    // status
    public static final String STATUS_CPU_TEMP = "cpu_temp";
    public static final String STATUS_DVR_CPU_TEMP = "dvr_cpu_temp";
    public static final String STATUS_VOLTAGE = "volt";
    public static final String STATUS_CURRENT = "current";
    /**
     * The second strength key is "second_signal_strength", not "signal_strength_2". The mobile
     * network fields instead append a bare digit, as in "mobile_network2".
     */
    public static final String STATUS_SIGNAL_STRENGTH = "signal_strength";
    public static final String STATUS_SIGNAL_STRENGTH_2 = "second_signal_strength";
    public static final String STATUS_SIGNAL_STRENGTH_EXTERNAL = "external_signal_strength";
    public static final String STATUS_WIFI_SIGNAL_STRENGTH = "wifi_signal_strength";
    public static final String STATUS_PROFILE_SWITCH = "profile_switch";
    public static final String STATUS_HIGH_TEMP = "high_temp";
    public static final String STATUS_HIGH_TEMP_STOP = "high_temp_stop";
    public static final String STATUS_TEMP_LOWERED = "temp_lowered";
    public static final String STATUS_TEMP_OK = "temp_ok";
    public static final String STATUS_STEP = "step";
    public static final String STATUS_TRANSMIT_RESTART	= "transmit_restart";
    public static final String STATUS_MOBILE_NETWORK = "mobile_network";
    public static final String STATUS_MOBILE_NETWORK_2 = "mobile_network2";
    public static final String STATUS_BATTERY_CHARGE = "battery_charge";
    public static final String STATUS_SIGNAL_BARS = "signal_bars";
	
    public static final String STATUS_PRIMARY_CONNECTION_HISTORY = "primary_connection_history";
    public static final String STATUS_BACKUP_CONNECTION_HISTORY = "backup_connection_history";
	
    public static final String STATUS_EED_AMPHR = "amphr";
    public static final String STATUS_EED_WATTHR = "watthr";
    public static final String STATUS_EED_ELAPSED = "elapsed";
    public static final String STATUS_EED_ZEROABLE = "eed_zeroable";

    /**
     * The coordinates are split into value and direction keys, such as "latitude_deg" and
     * "latitude_dir". They differ from LATITUDE's "latitude" and OPERATIONS_LATITUDE's "lat".
     */
    public static final String STATUS_GPS_DATA = "gps_data";
    public static final String STATUS_LATITUDE_DEG  = "latitude_deg";
    public static final String STATUS_LATITUDE_DIR  = "latitude_dir";
    public static final String STATUS_LONGITUDE_DEG = "longitude_deg";
    public static final String STATUS_LONGITUDE_DIR = "longitude_dir";
    public static final String STATUS_ALTITUDE      = "altitude";
    public static final String STATUS_GROUND_SPEED  = "ground_speed";
    public static final String STATUS_SAT_COUNT     = "sat_count";
    public static final String STATUS_CMG_TRUE      = "cmg_true";
    public static final String STATUS_CPU_USAGE 	 = "cpu_usage";
	
    //layouts
    public static final String LAYOUTS = "layouts";
    public static final String LAYOUT = "layout";
    public static final String LAYOUT_NAME = "name";
    public static final String LAYOUT_INPUT = "input";
    public static final String LAYOUT_DEVICE = "device";
    public static final String LAYOUT_POS_X = "pos_x";
    public static final String LAYOUT_POS_Y = "pos_y";
    public static final String LAYOUT_SIZE = "size";

    // history
    public static final String HISTORY = "history";
    /**
     * "settings" equals SECTION_SETTINGS, and SETTINGS_FILTER holds the same "filter" as
     * PROFILE_FILTER and STATUS_FILTER.
     */
    public static final String HISTORY_SETTINGS = "settings";
    public static final String HISTORY_TIMESTAMP = "timestamp";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String SETTINGS_FILTER = "filter";
    public static final String SETTINGS_ENCODER = "encoder";

    //
    // COMPONENT MANAGER TAGS
    // 

    public static final String AUTHENTICATION_MODULE 	= "authentication_module";
    public static final String CURRENT_STREAM        		= "current_stream";
    // IP Address used to find internal interface addr for encoders behind NAT
    public static final String SERVER_ADDRESS 		= "server_address";
    public static final String CODEC_VERSION   			= "codec_version";
    public static final String MAX_KEY_FRAME_GAP 		= "max_key_frame_gap";
    public static final String MIN_KEY_FRAME_GAP 		= "min_key_frame_gap";
    public static final String INTERLACED_VIDEO 		= "interlaced_video";
    public static final String CACHE_SIZE        			= "cache_size";
    public static final String CACHE_FPS         			= "cache_fps";
    public static final String CACHE_QUALITY     		= "cache_quality";

    // Power and termination
    public static final String TERMINATION       		= "terminated";
    /**
     * The second terminator and power rail append a bare digit, "terminated2" and "camera_power2".
     * TERMINATION's "terminated" also equals CAMERA_TERMINATED.
     */
    public static final String TERMINATION2      		= "terminated2";
    public static final String CAMERA_POWER 				= "camera_power";
    public static final String CAMERA_POWER2 			= "camera_power2";
    public static final String AUDIO_POWER  				= "audio_power";
    public static final String HD_CAMERA_POWER 			= "hd_camera_power";
    public static final String SD1_CAMERA_POWER 			= "sd1_camera_power";
    public static final String SD2_CAMERA_POWER 		= "sd2_camera_power";
    public static final String REMOTE_ETHERNET_POWER 	= "remote_ethernet_power";
    public static final String SERIAL_PASS_THRU_POWER 	= "serial_pass_thru_power";

    public static final String VS_TYPE         			= "video_switcher_type";
    public static final String VS_SERIAL       			= "video_switcher_serial";
    public static final String VS_BAUD        			= "video_switcher_baud";
    public static final String ARCHIVE_TYPE    			= "archive_type";
    /**
     * The field names are shorter than their values: "archive_serial_port" for ARCHIVE_SERIAL and
     * "archive_baud_rate" for ARCHIVE_BAUD.
     */
    public static final String ARCHIVE_SERIAL  			= "archive_serial_port";
    public static final String ARCHIVE_BAUD    			= "archive_baud_rate";
    public static final String ARCHIVE_INPUT   			= "archive_input";
    public static final String USE_ARCHIVE_IP  			= "use_archive_ip";
    public static final String ARCHIVE_IP_ADDR 			= "archive_ip_addr";
    public static final String SYNC_ARCHIVE_CLOCK		= "sync_archive_clock";
    public static final String ARCHIVE_CLOCK				= "archive_clock";
    /**
     * Username and Password for archive device authentication.
     */
    public static final String ARCHIVE_USERNAME         = "archive_username";
    public static final String ARCHIVE_PASSWORD         = "archive_password";
 
    public static final String ARCHIVE_KEY     			= "archive_key";
    public static final String ARCHIVE_ALARMS  			= "archive_alarms";
    public static final String MAX_RECORDING_AGE 		= "max_recording_age";
    public static final String ALARM_RECORDING 			= "alarm_recording";
    public static final String ARCHIVING 					= "archiving";
    public static final String ARCHIVE_PLAYBACK			= "archive_playback";
    public static final String ARCHIVE_FPS  				= "archive_fps";
    public static final String ARCHIVE_QUALITY 			= "archive_quality";
    public static final String ARCHIVE_PATH 				= "archive_path";
    public static final String TIMEZONE					= "timezone";
    public static final String TIMEZONE_ID 				= "timezone_id";
    public static final String USE_SERIAL_VIDEO 			= "use_serial_video";
    public static final String SERIAL_VIDEO_BAUD 		= "serial_video_baud";
    public static final String SERIAL_VIDEO_DEVICE 		= "serial_video_device";
    /**
     * The mode values differ in case, "OFF" and "serial". Each must be matched in its own case.
     */
    public static final String PASS_THRU_MODE    		= "pass_thru_mode";
    public static final String PASS_THRU_MODE_OFF		= "OFF";
    public static final String PASS_THRU_MODE_SERIAL	= "serial";
    public static final String PASS_THRU_SERIAL_PORT 	= "pass_thru_serial_port";
    public static final String PASS_THRU_BAUD_RATE 	 	= "pass_thru_baud_rate";
    public static final String PASS_THRU_SEND_MANY 	 	= "pass_thru_send_many";
    public static final String CONNECT_START_DELAY 	 	= "connect_start_delay";
    public static final String CONNECT_STOP_DELAY  		= "connect_stop_delay";
    public static final String CONNECT_STEP_DELAY 		= "connect_step_delay";
    public static final String DETECTED_PROFILE			= "detected_profile";
    public static final String AVAILABLE_PROFILES		= "available_profiles";
    public static final String CONNECTION_METHODS		= "connection_methods";
    public static final String CONNECTION_PROFILE		= "connection_profile";
    public static final String PRIMARY_CONNECTION		= "primary_connection";
    public static final String CURRENT_CONNECTION_METHOD = "current_connection_method";
    public static final String CTRL_COMMS_METHOD        = "ctrl_comms_method";
    public static final String UMTS_RRC 					= "umts_rrc";
    public static final String USE_SERIAL_CONSOLE		= "use_serial_console";

    public static final String LINK_SWITCH_DELAY			= "link_switch_delay";
    public static final String PRIMARY_LINK_DOWN_TIMER 	= "primary_link_down_timer";
    public static final String PRIMARY_LINK_DOWN_WHEN_ENCODING = "primary_link_down_when_encoding";
    /**
     * The value is "second_server_address", with no "link" in it. The failover timer below
     * likewise holds "server_failover_timeout".
     */
    public static final String SECONDARY_LINK_ADDRESS    = "second_server_address";
    public static final String USE_SECOND_SERVER		    = "use_second_server";
    public static final String SERVER_FAILOVER_ENABLED   = "server_failover_enabled";
    public static final String SERVER_FAILOVER_TIMER	    = "server_failover_timeout";


    // BASIC NETWORK SETTINGS
    public static final String ETHERNET_DHCP   		= "ethernet_dhcp";
    public static final String ETHERNET_IP_ADDR 	= "ethernet_ip_addr";
    public static final String ETHERNET_NET_MASK 	= "ethernet_net_mask";
    public static final String ETHERNET_GATEWAY  	= "ethernet_gateway";
    public static final String WLAN_DHCP        	= "wlan_dhcp";
    public static final String WLAN_IP_ADDR     	= "wlan_ip_addr";
    public static final String WLAN_NET_MASK    	= "wlan_net_mask";
    public static final String WLAN_GATEWAY     	= "wlan_gateway";
    public static final String WLAN_SSID        	= "wlan_ssid";
    public static final String WLAN_PSK         	= "wlan_wpa_psk";

    /**
     * Each of these ten values is the plain network key with "dvr_" in front. For example, "dvr_"
     * + ETHERNET_IP_ADDR gives "dvr_ethernet_ip_addr". They are separate literals, so changing one
     * side does not change the other.
     */
    public static final String DVR_ETHERNET_DHCP   	= "dvr_ethernet_dhcp";
    public static final String DVR_ETHERNET_IP_ADDR 	= "dvr_ethernet_ip_addr";
    public static final String DVR_ETHERNET_NET_MASK= "dvr_ethernet_net_mask";
    public static final String DVR_ETHERNET_GATEWAY  = "dvr_ethernet_gateway";
    public static final String DVR_WLAN_DHCP        	= "dvr_wlan_dhcp";
    public static final String DVR_WLAN_IP_ADDR     	= "dvr_wlan_ip_addr";
    public static final String DVR_WLAN_NET_MASK    	= "dvr_wlan_net_mask";
    public static final String DVR_WLAN_GATEWAY     	= "dvr_wlan_gateway";
    public static final String DVR_WLAN_SSID        	= "dvr_wlan_ssid";
    public static final String DVR_WLAN_PSK         	= "dvr_wlan_wpa_psk";

    public static final String ENABLE_LOCAL_IP_LINK    = "enable_local_ip_link";
    public static final String LOCAL_IP_INTERFACE      = "local_ip_interface";
    // multicast settings
    public static final String MULTICAST_GROUP         = "multicast_group";
    public static final String MULTICAST_PORT          = "multicast_port";

    // ADVANCED SETTINGS INFORMATION
    public static final String STREAM_1_NAME			= "stream_1_name";
    public static final String STREAM_1_PROFILE 		= "stream_1_profile";
    public static final String STREAM_2_NAME			= "stream_2_name";
    public static final String STREAM_2_PROFILE 		= "stream_2_profile";

    public static final String CPU_TEMP_TRIGGER_ACTIVE = "cpu_temp_trigger_active";
    public static final String CPU_TEMP_TRIGGER_IDLE   = "cpu_temp_trigger_idle";
    public static final String CPU_TEMP_FS_INC_FACTOR  = "cpu_temp_fs_inc";
    public static final String CPU_TEMP_FS_DEC_DELAY	= "cpu_temp_fs_dec_delay";

    //Camera v200 static definitions
    public static final String CAMERA_V200_CONTROL   		= "camera_control";
    public static final String CAMERA_CONTROL_NAME 		= "camera_control_name";
    public static final String CAMERA_PROFILES				= "camera_profiles";
    public static final String CAMERA_PROFILE				= "camera_profile";
    /**
     * CAMERA_INPUT through CAMERA_TYPE hold the same "input", "name", "enabled", "ptz_enabled",
     * "terminated" and "type" as their STREAM_CAMERA_ and TERMINATION counterparts.
     */
    public static final String CAMERA_INPUT					= "input";
    public static final String CAMERA_NAME					= "name";
    public static final String CAMERA_ENABLED				= "enabled";
    public static final String CAMERA_PTZ_ENABLED			= "ptz_enabled";
    public static final String CAMERA_TERMINATED			= "terminated";
    public static final String CAMERA_TYPE					= "type";
    public static final String CAMERA_DATA_BITS				= "data_bits";
    public static final String CAMERA_STOP_BITS				= "stop_bits";
    public static final String CAMERA_PARITY				= "parity";
    public static final String CAMERA_BAUD_RATE			= "baud_rate";
    public static final String CAMERA_SERIAL_PORT			= "serial_port";
    public static final String CAMERA_ADDRESS				= "address";
    public static final String CAMERA_NUM_PRESETS			= "num_presets";
    public static final String CAMERA_PRESETS				= "presets";
    public static final String CUSTOM_PTZ_SETTINGS			= "custom_ptz_settings";
    public static final String PTZ_CAPABILITIES    = "ptz_capabilities";
    
    public static final String DVR_INPUT                       = "dvr_input";
    public static final String VIRTUAL_INPUT                   = "virtual_input";
    public static final String SRC_TYPE                        = "src_type";
    public static final String SRC_RES                         = "src_res";
    public static final String VIRTUAL                         = "virtual";
    public static final String FIXED                           = "fixed";
    public static final String IP_CAMERA						= "ipcamera";
    public static final String CAMERA_UNSUPPORTED				= "UNSUPPORTED";
    public static final String PTZ_CONFIGURABLE                = "ptz_configurable";
    
    /**
     * Each v200 value is "camera_" plus a value above. "camera_" + CAMERA_BAUD_RATE gives
     * "camera_baud_rate", and the same holds for "type", "serial_port" and "num_presets". They are
     * literals, not built from those fields.
     */
    public static final String CAMERA_V200_TYPE				= "camera_type";
    public static final String CAMERA_V200_BAUD_RATE		= "camera_baud_rate";
    public static final String CAMERA_V200_SERIAL_PORT		= "camera_serial_port";
    public static final String CAMERA_V200_NUM_PRESETS		= "camera_num_presets";

    // Storage
    public static final String STORAGE_MOUNT_POINT = "mount_point";
    public static final String STORAGE_POOLS = "pools";
    public static final String STORAGE_ACTION_ERASE = "erase";
    public static final String STORAGE_ACTION_EJECT = "eject";
    public static final String STORAGE_ACTION_INIT = "init";
    public static final String STORAGE_ACTION_USE = "use";
    public static final String STORAGE_DEVICE_INDEX = "device_index";
    public static final String STORAGE_DEVICE = "device";
    public static final String STORAGE_ACTION_NAME = "action_name";
    public static final String BANDWIDTH_CONFIG = "bandwidth_config";
    
    
    // Deprecated camera serial port names
    @Deprecated
    public static final String CAMERA_RS232_PORT 			= "RS232";
    @Deprecated
    public static final String CAMERA_RS422_PORT 			= "RS422";
    @Deprecated
    public static final String CAMERA_RS485_PORT 			= "RS485";

    @Deprecated
    public static final String CAMERA_RS232_2_PORT     = "RS232-2";
    @Deprecated
    public static final String CAMERA_RS422_2_PORT     = "RS422-2";
    @Deprecated
    public static final String CAMERA_RS422_RS485_PORT = "RS422-RS485";
    @Deprecated
    public static final String CAMERA_RS422_RS485_2_PORT = "RS422-RS485-2";
    @Deprecated
    public static final String CAMERA_RS485_2_PORT     = "RS485-2";
    /**
     * "RS232B" has no hyphen, unlike "RS232-2". The USB port value is "USB", while GPS_USB holds a
     * device path instead.
     */
    @Deprecated
    public static final String CAMERA_RS232_B_PORT     = "RS232B";
    @Deprecated
    public static final String CAMERA_USB_PORT     = "USB";

    // presets
    public static final String PRESETS_MAX_NUM				= "max_presets";
    public static final String PRESETS_NAME				= "name";
    /**
     * Camel-case "encoderId", the same as BOOKMARK_ENCODERID and unlike snake-case ENCODER_ID.
     */
    public static final String PRESETS_ENCODERID		= "encoderId";
    public static final String PRESETS_INPUT				= "input";
    public static final String PRESETS_IDX					= "idx";
    public static final String PRESETS_CHANGED			= "changed";
	


    // Input settings
    public static final String INPUT					   = "input";
    public static final String INPUT_FRIENDLY_NAME = "input_friendly_name";
    public static final String DEVICE				 = "device";
    public static final String TYPE 					 = "type";
    public static final String KEY 						= "key";
    /**
     * "key" is shared with STATUS_KEY and PARAM_KEY. No other field holds "value".
     */
    public static final String VALUE 					= "value";
    public static final String ANALOG_FORMAT	  = "analog_format";
    // Settings Refactoring
    public static final String DEVICE_INPUT			= "device_input";
    public static final String VIDEO_INPUT			= "video_input";
    public static final String DVR_VIDEO_INPUT	= "dvr_video_input";
    
    public static final String DVR_VIDEO_INPUT_SETTINGS = "dvr_video_input_settings";
    
    public static final String HUE							= "hue"; // Device-input based settings now
    public static final String COLOUR						= "colour";
    public static final String BRIGHTNESS				= "brightness";
    public static final String CONTRAST					= "contrast";
    public static final String MIN_FRAME_STEP		= "min_frame_step";
    public static final String FILTER_TYPE 			= "filter_type";
    public static final String FILTER_PARAM			= "filter_param";
    public static final String INPUT_STREAM_MAPPING = "input_stream_mapping";
    public static final String INPUT_STREAM_MASK	= "input_stream_mask";
    // user modal settings for app users
    public static final String STREAM_CONFIG = "stream_config";
    public static final String RESERVE_IDLE_STREAM_BANDWIDTH = "reserve_idle_stream_bandwidth";
    public static final String LEGACY_CODEC_MODE		= "legacy_codec_mode";
    public static final String AUDIO_CAPTURE_DEVICE 	= "audio_capture_device";
    public static final String AUDIO_CAPTURE_GAIN  	= "audio_capture_gain";
    public static final String ENCODING_AUDIO			= "encoding_audio";
    public static final String ARCHIVING_AUDIO			= "archiving_audio";
    /**
     * The word order in the value differs from the field name: "audio_left_vol" and
     * "audio_right_vol". The mic-level keys follow the same left/right-first order.
     */
    public static final String AUDIO_VOLUME_LEFT		= "audio_left_vol";
    public static final String AUDIO_VOLUME_RIGHT 	= "audio_right_vol";
    public static final String AUDIO_CAPTURE_CHANNELS = "audio_channels";
    public static final String AUDIO_ONLY         	= "audio_only";
    public static final String AUDIO_MIC_LVL_LEFT  	= "audio_left_mic_lev";
    public static final String AUDIO_MIC_LVL_RIGHT 	= "audio_right_mic_lev";
    //DVR Audio Settings
    public static final String DVR_ENCODING_AUDIO 	= "dvr_encoding_audio";
    public static final String DVR_AUDIO_CHANNELS 	= "dvr_audio_channels";
    public static final String AUDIO_CODECS				= "audio_codecs";
    public static final String AUDIO_CODEC				= "audio_codec";
    public static final String AUDIO_CODEC_NAME		= "name";
    public static final String AUDIO_CODEC_CONFIG 	= "config";
    /**
     * These codec keys are bare words, "mode", "name", "config", "bits" and "channels". "mode" is
     * also ALARM_MODE, so the enclosing element decides which meaning applies.
     */
    public static final String AUDIO_CODEC_MODE		= "mode";
    public static final String AUDIO_CODEC_DESCRIPTION = "description";
    public static final String AUDIO_CODEC_BIT_RATE = "bit_rate";
    public static final String AUDIO_SAMPLE_RATE		= "sample_rate";
    public static final String AUDIO_BITS_SAMPLE		= "bits";
    public static final String AUDIO_CHANNELS			= "channels";

    public static final String LOW_VOLTAGE_THRESHOLD	= "low_voltage_threshold";

    public static final String ENABLE_GPS 				= "use_gps_device";
    public static final String GPS_SERIAL_PORT     	= "gps_serial_port";
    public static final String GPS_BAUD_RATE 			= "gps_baud_rate";

    /**
     * The GPS port values mix a device path, "/dev/gps", with port names and "MODEM". They cannot
     * all be handled as one kind of text.
     */
    public static final String GPS_USB 					= "/dev/gps";
    public static final String GPS_SERIAL 				= "RS232";
    public static final String GPS_485  				= "RS485";
    public static final String GPS_422 					= "RS422";
    public static final String GPS_MODEM   			= "MODEM";

    public static final String ANALYTICS_CONFIG   = "analytics_config";

    // Command Tags
    public static final String LICENSE_KEY 				= "license_key";
    public static final String ENCODER_NAME    		= "encoder_name";
    public static final String USERNAME 			  	= "username";
    public static final String PASSWORD		 			= "password";
    public static final String ENCODER_PRODUCT_VERSION 	= "encoder_product_version";
    public static final String ENCODER_PRODUCT_NAME		= "encoder_product_name";
    public static final String PRINCIPAL_COMMENT 		= "comment";

    // Capabilities Tags
    public static final String CAP_SECTION 				= "target"; // Section in XML tree
    public static final String CAP_SECTION_NAME    		= "target_name"; // Section property
    /**
     * "capability" equals CAPTURE_CAPABILITY. CAP_ENCODER and CAP_SERVER hold the same "encoder"
     * and "server" as ROLE_ENCODER and ROLE_SERVER.
     */
    public static final String CAP_ITEM 				= "capability"; // List item in a section
    public static final String CAP_TAG 					= "tag"; // List item property
    public static final String CAP_NAME 				= "name"; // List item property
    public static final String CAP_DESC 				= "desc"; // List item property
    public static final String CAP_ENCODER 				= "encoder"; // List item property
    public static final String CAP_SERVER  				= "server"; // List item property

    // Send Time value
    public static final String TIME_SEND_TIME			= "send_time";
    public static final String TIME_CURR_TIME			= "curr_time";

    // Archive Bookmarks
    public static final String BOOKMARK_IDX			= "idx";
    public static final String BOOKMARK_NAME			= "name";
    public static final String BOOKMARK_DESC		= "desc";
    public static final String BOOKMARK_TIME		= "time";
    public static final String BOOKMARK_TIMESTAMP = "timestamp";
    public static final String BOOKMARK_ENCODERID= "encoderId";
    public static final String ARCHIVE_BOOKMARK = "archive_bookmark";
    public static final String ARCHIVE_BOOKMARKS = "archive_bookmarks";
    public static final String DELETE_COUNT = "deleted";


    // EVENT LOG 
    public static final String EVENT_ID			= "id";
    public static final String EVENT_TIME		= "time";
    public static final String EVENT_TYPE 		= "type";
    


    public static final String ALARM_INPUT			= "alarm_input";
    public static final String ALARM_OUTPUT     = "alarm_output";
    public static final String ALARM_ID   			= "id";
    public static final String ALARM_NAME			= "name";
    public static final String ALARM_ENABLED    = "enabled";
    public static final String ALARM_TRIGGER   	= "trigger";
    public static final String ALARM_OPEN_STATE_NAME   = "open_name";
    public static final String ALARM_CLOSED_STATE_NAME = "closed_name";
    public static final String ALARM_DEBOUNCE   		 = "debounce";
    public static final String ALARM_DEF_ID 				 = "alarm_id";
    public static final String ALARM_DEF_ID_FRIENDLY_NAME = "alarm_id_friendly_name";
    /**
     * The trigger keys go "alarm_trigger", "alarm2_trigger", "alarm3_trigger". The first has no
     * digit, so a loop that inserts an index only produces the later ones.
     */
    public static final String ALARM_TRIGGER_MODE    		= "alarm_trigger";
    public static final String ALARM2_TRIGGER_MODE    		= "alarm2_trigger";
    public static final String ALARM3_TRIGGER_MODE    		= "alarm3_trigger";

    //These 3 are for the alarm wake feature    
    public static final String ALL_REQD_WAKE_ALARMS = "all_reqd_wake_alarms";
    public static final String ANY_REQD_WAKE_ALARMS = "any_reqd_wake_alarms";
    public static final String WAKE_ALARM_INTERVAL  = "wake_alarm_interval";
    
    // Sleep block
    public static final String USE_SLEEP_BLOCK = "use_sleep_block";
    public static final String SLEEP_BLOCK_ALARMS = "sleep_block_alarms";
    
    //alarm toggle settings
    public static final String RELAY_SWITCH			= "relay_switch";
    public static final String RELAY_REQD_COMMS		= "relay_reqd_comms";

    /**
     * The field name is plural, but the value is singular "video_input", the same as VIDEO_INPUT.
     */
    public static final String ALARM_VIDEO_INPUTS= "video_input";
    public static final String ALARM_RECORD 		 = "record";
    public static final String ALARM_STATE   		 = "state";
    public static final String ALARM_MODE    		 = "mode";
    public static final String ALARM_STATE_OPEN  = "open";
    public static final String ALARM_STATE_CLOSED= "closed";

    public static final String GPIO_PIN_NUMBER	 = "pin_number";
    public static final String GPIO_NEW_STATE		 = "new_state";

    /**
     * "status" is also held by EVENT_STATUS, LINK_STATUS and HTTP_STATUS, and "state" by
     * CONTROL_STATE, STATUS_STATE, CON_INFO_STATE and ALARM_STATE.
     */
    public static final String STATUS       		 = "status";
    public static final String STATE         		 = "state";
    public static final String LINE        			 = "line";
    public static final String RESOURCE          = "resource";

    public static final String MARK_1_HW 			= "mark1";
    public static final String MARK_2_HW			= "mark2";
    public static final String HARDWARE_ERROR   = "hardware_error";
    public static final String LOCAL_SYSTEM             = "LOCAL_SYSTEM";
    public static final String DISK_ID                  = "disk_id";
    public static final String DISK_TYPE                = "disk_type"; // X86Disk, SDAdvanced, TransVuCompact, etc.
    public static final String DISK_FRIENDLY_NAME       = "disk_name";
    public static final String DISK_USAGE               = "disk_usage";
    public static final String SETTINGS_UPDATED_COUNT   = "updated";
    public static final String SETTINGS_UPDATE_TYPE = "update_type";

    
    // DEEP SLEEP INFO
    public static final String SETTING_DEEP_SLEEP = "DeepSleep";
    public static final String DEEP_SLEEP_TIME = "time";
    public static final String DEEP_SLEEP_POLL_TIME = "poll";
    
    public static final String DEEP_SLEEP_NAP_TIME = "deep_sleep_default_poll_secs";
    public static final String DEEP_SLEEP_NEXT_CHECKIN_TIME = "deep_sleep_checkin_time";
    public static final String DEEP_SLEEP_MODE = "deep_sleep_mode";
    /**
     * RESUME_SLEEP_TIME near the end holds the same "resume_sleep_time", so the two fields refer
     * to one key.
     */
    public static final String DEEP_SLEEP_RESUME_TIME = "resume_sleep_time";
    public static final String DEEP_SLEEP_WAKE_DURATION = "wake_duration";
    public static final String DEEP_SLEEP_CHECKIN_ENCODERNAME = "encodername";
    public static final String DEEP_SLEEP_CHECKIN_WAKETIME = "waketime";
    public static final String DEEP_SLEEP_CHECKIN_NEXTCHECKIN = "nextcheckin";
    // Location and sensors
    public static final String LOCATION = "location";
    public static final String SENSOR_LOCATION = "sensor_location";

    public static final String SENSOR_COLOUR = "colour";
    public static final String SENSORS = "sensors";
    public static final String REMOVED_SENSORS = "removed_sensors";
    public static final String SENSOR = "sensor";
    /**
     * PascalCase "EncoderSensorData", unlike the lower-case sensor keys around it. XML case
     * sensitivity makes "encodersensordata" a different name.
     */
    public static final String ENCODER_SENSOR_DATA = "EncoderSensorData";
    public static final String SENSOR_PARENT_NODE = "parent";
    public static final String SENSOR_FUSION_NODE = "fusion";
    public static final String SENSOR_RSSI = "rssi";
    public static final String SENSOR_FRIENDLY_NAME = "friendly_name";

    public static final String SENSOR_BATTERY = "battery";
    public static final String SENSOR_TEMPERATURE = "temp";
    public static final String SENSOR_ALIVE_INTERVAL = "alive";
    public static final String SENSOR_EXTRA_METADATA = "extra";
    public static final String SENSOR_LAST_SEEN = "last_seen";
    public static final String SENSOR_SOURCE = "source";
    
    
    // Paged queries
    public static final String PAGED_QUERY = "query";
    public static final String QUERY_TYPE = "type";
    public static final String PAGE_NO = "page";
    public static final String PAGE_SIZE = "pagesize";
    public static final String TOTAL_RESULTS = "total";
    /**
     * "daterange" is written as one word, and its bounds are the short "start" and "end".
     * PAGE_SIZE likewise holds "pagesize" without an underscore.
     */
    public static final String DATE_RANGE = "daterange";
    public static final String TIME_START = "start";
    public static final String TIME_END = "end";
    public static final String QUERY_PARAMS = "params";
    public static final String PARAM = "param";
    public static final String PARAM_KEY = "key";
    public static final String QUERY_RESULT = "result";

    // Links
    public static final String LINK = "link";
    public static final String LINK_INTERFACE_NAME = "name";
    public static final String LINK_PROFILE_NAME = "profile";
    public static final String LINK_STATUS = "status";
    public static final String LINK_SELECTED = "selected";

    //
    // UDP debug logging
    //
    public static final String DEBUG_UDP_LOGGING = "udp_logging";
    public static final String DEBUG_UDP_LOGGING_IP = "udp_logging_ip"; // ipv4 address
    /**
     * Whatever port text is read under this key must fit the 16-bit UDP range, 0 to 65535.
     */
    public static final String DEBUG_UDP_LOGGING_PORT = "udp_logging_port"; // numerical udp port        

    // ALARM ACTIONS
    public static final String DELETE = "delete";
    public static final String ADD = "add";
    public static final String ORIGIN = "origin";

    public static final String  ALARM_RULE         = "alarm_rule";
    public static final String TIME_WINDOW         = "time_window";
    public static final String MIN_WINDOW         = "min_window";
    public static final String EVENTS_ORDERED    = "events_ordered";
    public static final String PRIORITY			= "priority";
    public static final String ALARM_ACTION		= "alarm_action"; // element name in priority list
    public static final String ALARM_ACTION_TYPE	= "type"; // attribute name in action list
    // allowable items in the action
    public static final String	SERIALALARM_DEVICE_TYPE	= "serialalarm_device_type"; 
    public static final String	USE_SERIALALARM_DEVICE	= "use_serialalarm_device"; 
    public static final String	SERIALALARM_SERIAL_PORT	= "serialalarm_serial_port"; 
    public static final String  SERIALALARM_BAUD_RATE = "serialalarm_baud_rate";
    public static final String	SERIALALARM_ENHANCED_SLEEP_ENABLE	= "serialalarm_enhanced_sleep_enable"; 
    public static final String	SERIALALARM_ENHANCED_SLEEP_TRIGGER_MASK	= "serialalarm_enhanced_sleep_trigger_mask";
    public static final String	SERIALALARM_DEVICE_VORTEX	= "vortex"; 
    public static final String	SERIALALARM_DEVICE_INSTAR	= "instar"; 
    public static final String	SERIALALARM_DEVICE_ZIMITI	= "zimiti";
    public static final String	SERIALALARM_DEVICE_RDC 		= "rdc";
    public static final String	SERIALALARM_DEVICE_NONE		= "none";
    
    public static final String ACTION_TYPE			= "type" ;
    public static final String ACTION_PARAMS		= "params";
    public static final String	ACTION_MOVE_TO_PRESET						= "ptz"; // shares the ACTION_CAMERA_INPUT and ACTION_CAMERA_PRESET tags
    public static final String	ACTION_SEND_SMS  								= "sms"; // shares ACTION_SMS_DESTINATION and ACTION_SMS_MESSAGE
    public static final String	ACTION_PROTECT_CONTENT 					= "protect";
    public static final String	ACTION_OPEN_RELAY								= "relay"; // no param
    /**
     * "rec_pre" and "rec_stop" both start with "rec", so startsWith(ACTION_START_RECORDING)
     * accepts all three. Only equals separates them.
     */
    public static final String	ACTION_START_RECORDING						= "rec";
    public static final String     ACTION_START_RECORDING_PRE              = "rec_pre";
    public static final String	ACTION_STOP_RECORDING							= "rec_stop";
    public static final String 	ACTION_UNKNOWN										= "unknown";
    public static final String	ACTION_NOTIFY_SERVER						= "notify";
    public static final String   ACTION_CANCEL_SLEEP                = "wake";
    public static final String  ACTION_QUICK_FORMAT                 = "quickformat";
    public static final String  ACTION_SWITCH_LIVE_INPUT            = "live_input";
    public static final String 	ACTION_SWITCH_DVR_INPUT             = "dvr_input";
    public static final String  ACTION_SWITCH_POWER_RAIL            = "power_rail";
    public static final String  ACTION_SEND_SMS_TEMPLATE            = "sms_template";
    public static final String  ACTION_OVERRIDE_REC_PROFILE         = "override_rec_profile";
    public static final String  ACTION_CLEAR_REC_PROFILE            = "clear_rec_profile";

    //action parameters
    public static final String ACTION_CAMERA_INPUT				= "input";
    public static final String ACTION_CAMERA_PRESET			= "preset";
    public static final String ACTION_SMS_DESTINATION = "dest";
    public static final String ACTION_SMS_MESSAGE		= "message";
    public static final String ACTION_DURATION 				= "duration";
    public static final String  ACTION_PRE_ROLL                       = "pre_roll";
    public static final String  ACTION_POST_REC                       = "post_record";
    /**
     * The relay position key is the bare word "on", not a boolean.
     */
    public static final String ACTION_RELAY_POSITION      = "on";
    // power save notify
    public static final String POWER_SAVE_NOTIFY_TIME_LEFT = "left";
    public static final String POWER_SAVE_NOTIFY_POSTPONE = "postpone";
 
    //CONTENT
    public static final String	CONTENT = "content";
    public static final String AREA_OF_INTEREST_REGION = "aoi_region";
    public static final String AREA_OF_INTEREST_PARAMS = "aoi_params";
    public static final String AREA_OF_INTEREST_ENABLE = "aoi_enable";
    public static final String AREA_OF_INTEREST_USE_FACE_DETECTION = "aoi_use_face_detection";
    public static final String AREA_OF_INTEREST_CONFIG = "aoi_config";
    public static final String  OVERRIDE_PTZ_ALARM_ACTIONS = "override_ptz_alarm_actions";
    public static final String FIXED_FPS = "fixed_fps";
    
    //Operations Messages    
    public static final String OPERATIONS_NAME = "name";
    public static final String OPERATIONS_SENDER = "sender";
    public static final String OPERATIONS_RECIPIENTS = "recipients";
    public static final String OPERATIONS_TIMESTAMP = "timestamp";
    public static final String OPERATIONS_PRIORITY = "priority";
    public static final String OPERATIONS_MSG_ID = "msg_id";
    /**
     * Short forms "lat", "lon" and "alt" here. The observation fields prefix them, as in
     * "observation_lat".
     */
    public static final String OPERATIONS_LATITUDE = "lat";
    public static final String OPERATIONS_LONGITUDE = "lon";
    public static final String OPERATIONS_ALTITUDE = "alt";
    public static final String OPERATIONS_ACCURACY = "accuracy";
    public static final String OPERATIONS_AZIMUTH = "azimuth";
    public static final String OPERATIONS_PITCH = "pitch";
    public static final String OPERATIONS_ROLL = "roll";
    public static final String OPERATIONS_TEXT = "text";
    public static final String OPERATIONS_OBSERVATION_TYPE = "observation_type";
    public static final String OPERATIONS_OBSERVATION_NAME = "observation_name";
    public static final String OPERATIONS_OBSERVATION_DESCRIPTION = "observation_description";
    public static final String OPERATIONS_OBSERVATION_LATITUDE = "observation_lat";
    public static final String OPERATIONS_OBSERVATION_LONGITUDE = "observation_lon";
    public static final String OPERATIONS_OBSERVATION_ALTITUDE = "observation_alt";
    public static final String OPERATIONS_TIMEOUT = "timeout";
    public static final String OPERATIONS_MESSAGE_BLOCK = "ops_message_block";
    public static final String OPERATIONS_COUNT_REQUESTED = "count_requested";
    public static final String OPERATIONS_COUNT_RETRIEVED = "count_retrieved";
    
    // License allocations
    public static final String LICENSE_ALLOCATION = "license_allocation";
    public static final String LICENSE_ALLOCATIONS = "license_allocations";
    public static final String LICENSE_INFO = "license_info";
    public static final String LICENSE_INFOS = "license_infos";
    public static final String LICENSE_CLASS = "license_class";
    public static final String LICENSE_LEVEL = "license_level";
    public static final String LICENSE_COUNT = "license_count";
    public static final String LICENSE_MAX_SAFEZONE2D = "license_max_safezone2d";
    public static final String LICENSE_DISPLAYNAME = "license_displayname";
    public static final String LICENSE_RESTRICTIONS = "restrictions";
    public static final String LICENSE_EXTENSIONS = "extensions";
    public static final String LICENSE_EXTENSION = "extension";
    public static final String LICENSE_EXTENSION_DISPLAYNAME = "extension_displayname";
    public static final String LICENSE_ARCHIVE_RECORD = "archive_record";
    public static final String LICENSE_FULL_RES = "full_res";
    public static final String LICENSE_AOI = "aoi";
    public static final String LICENSE_DYNAMIC_LOCATION = "dynamic_location";
    public static final String LICENSE_STATIC_LOCATION = "static_location";
    public static final String LICENSE_AUDIO = "audio";
    public static final String LICENSE_ALARMS = "alarms";
    public static final String LICENSE_MIN_FRAME_STEP = "min_frame_step";
    public static final String LICENSE_MAX_HEIGHT = "max_height";
    public static final String MAX_SUPPORTED_HEIGHT = "max_supported_height";
    public static final String LICENSE_SECURE_CONNECT = "secure_connect";
    
    /**
     * Equals FEATURE_CENTRAL_RECORD_KEY. LICENSE_SAFEZONE_2D holds "safezone2d", while
     * FEATURE_SAFEZONE_2D holds "safezone_2d", so those two differ.
     */
    public static final String LICENSE_CENTRAL_RECORD_KEY = "central_record_key";
    public static final String LICENSE_SAFEZONE_2D = "safezone2d";
    public static final String LICENSE_EXTERNAL_CAMERA = "external_camera";
    
    public static final String DEEP_SLEEP_REMAINING_TIME = "remaining_time";
    
    // Password policy
    public static final String PASSWORD_REQUIRES_UPPER_CASE = "password_requires_upper_case";    
    /**
     * "password_requires_number" is shared with AUTH_PASSWORD_REQUIRES_NUMBER. The upper-case and
     * non-alphanumeric fields here ("_upper_case", "_non_alpha") differ from the AUTH_ forms
     * ("uppercase", "nonalpha").
     */
    public static final String PASSWORD_REQUIRES_NUMBER = "password_requires_number";    
    public static final String PASSWORD_REQUIRES_NON_ALPHANUMERIC = "password_requires_non_alpha";    
    public static final String PASSWORD_MINIMUM_LENGTH = "password_minimum_length";    
    public static final String PRINCIPAL_NAME_MINIMUM_LENGTH = "principal_name_minimum_length";
    
    // NAS recording
    public static final String NAS_RECORD_ENABLE = "nas_record_enable";    
    public static final String NAS_PROTOCOL = "nas_protocol";    
    public static final String NAS_HOST = "nas_host";    
    public static final String NAS_PATH = "nas_path";    
    public static final String NAS_USERNAME = "nas_username";   
    public static final String NAS_PASSWORD = "nas_password";   
    
    public static final String AUDIO_INPUT = "audio_input";
    public static final String DVR_AUDIO_INPUT = "dvr_audio_input";
    public static final String DVR_ENCRYPTION_KEY = "dvr_encryption_key";
    public static final String PTZ_TOURS           =  "ptz_tours";
    
    // Local wifi download
    public static final String LWDL_MODE = "lwdl_mode";
    public static final String LWDL_NETWORK_IP = "lwdl_network_ip";
    public static final String LWDL_SSID = "lwdl_ssid";
    public static final String LWDL_WPA_PSK = "lwdl_wpa_psk";
    public static final String LWDL_WEB_PASS = "lwdl_web_pass";
    public static final String LWDL_SWITCH = "lwdl_switch";
    public static final String LWDL_TIMEOUT = "lwdl_timeout";
    
    // IP pass through
    public static final String IPPT_BANDWIDTH_PERCENT = "ippt_bandwidth_percent";
    public static final String IPPT_CONFIG = "ippt_config";    
    
    
    
    
    
    /**
     * Duplicates DEEP_SLEEP_RESUME_TIME's text, so the two fields are interchangeable.
     */
    public static final String RESUME_SLEEP_TIME = "resume_sleep_time";
    
    //
    // dsps features
    //
    public static final String FEATURE = "feature";
    /**
     * Same "features" as HELLO_FEATURES. FEATURE holds the singular "feature".
     */
    public static final String FEATURES = "features";
    public static final String FEATURE_NAME = "name";
    public static final String FEATURE_SUPPORTED = "supported";
    public static final String FEATURE_PERMITTED = "permitted";
    public static final String FEATURE_LICENSE_REQUIRED = "license_required";
    public static final String FEATURE_LICENSED = "licensed";
    public static final String FEATURE_LOCAL_RECORD = "local_record";
    public static final String FEATURE_SWITCH_VIDEO_INPUT = "switch_video_input";
    public static final String FEATURE_BASIC_PTZ = "basic_ptz";
    public static final String FEATURE_FULL_PTZ = "full_ptz";
    public static final String FEATURE_FULL_RESOLUTION = "full_resolution";
    public static final String FEATURE_VIEW_ARCHIVE = "view_archive";
    public static final String FEATURE_VIEW_STREAM = "view_stream";
    public static final String FEATURE_ARCHIVE_BOOKMARKS = "archive_bookmarks";
    public static final String FEATURE_START_STOP_ARCHIVING = "start_stop_archiving";
    public static final String FEATURE_ARCHIVE_DOWNLOAD = "archive_download";
    public static final String FEATURE_RECORDING_UPLOAD = "recording_upload";
    public static final String FEATURE_VIRTUAL_PTZ = "vptz";
    public static final String FEATURE_PICTURE_CONTROLS = "picture_controls";
    public static final String FEATURE_VIDEO_SETTINGS = "video_settings";
    public static final String FEATURE_AUDIO_SETTINGS = "audio_settings";
    public static final String FEATURE_BANDWIDTH_SETTINGS = "bandwidth_settings";
    public static final String FEATURE_MOBILE_PROFILE = "mobile_profile";
    public static final String FEATURE_DEEP_SLEEP = "deep_sleep";
    public static final String FEATURE_LOCAL_WIFI = "local_wifi";
    public static final String FEATURE_GPS = "gps_location";
    public static final String FEATURE_PTZ_TOURS = "ptz_tours";
    public static final String FEATURE_AREA_OF_INTEREST = "area_of_interest";
    /**
     * Area-of-interest names come in three forms: "area_of_interest" here and in
     * CONFIGURATION_AREA_OF_INTEREST, "aoi_v2" below, and "aoi" in LICENSE_AOI.
     */
    public static final String FEATURE_AREA_OF_INTEREST_V2 = "aoi_v2";

    public static final String FEATURE_STATIC_LOCATION = "static_location";
    public static final String FEATURE_AUDIO = "audio";
    public static final String FEATURE_ALARM_RULES = "alarm_rules";
    public static final String FEATURE_BODY_CAMERA = "body_camera";
    public static final String FEATURE_SECURE_CONNECT = "secure_connect";
    public static final String FEATURE_SERIAL_PASS_THRU = "serial_pass_thru";
    public static final String FEATURE_GROUND_SENSORS = "ground_sensors";
    public static final String FEATURE_RELAY_TOGGLE = "relay_toggle";
    public static final String FEATURE_GOP_DOWNLOAD = "gop_download";
    public static final String FEATURE_SAFEZONE_2D = "safezone_2d";
    
    public static final String FEATURE_SUPPORTED_EXTENSIONS = "supported_extensions";
    
    public static final String FEATURE_EXPECTED_LICENCE_CLASS = "expected_licence_class";
    
    public static final String FEATURE_CENTRAL_RECORD_KEY = "central_record_key";
    
    public static final String FEATURE_SUPPORTS_FIRMWARE_UPGRADE = "supports_firmware_upgrade";

    // Capabilities request tag constants
    public static final String PATH = "path";
    public static final String METHOD = "method";
    public static final String HEADERS = "headers";

    public static final String FEATURE_PTZ_GOTO_PRESET = "ptz_goto_preset";
    public static final String FEATURE_INTEGRATED_ARCHIVING = "integrated_archiving";
    
    public static final String FEATURE_EXTERNAL_ARCHIVING = "external_archiving";
    
	public static final String FEATURE_SUPPORTS_MINIMUM_ACTIVATION_TIME = "supports_minimum_activation_time";
    
    public static final String ENDPOINT = "endpoint";
    /**
     * Holds plain "status", the same as STATUS, EVENT_STATUS and LINK_STATUS.
     */
    public static final String HTTP_STATUS = "status";

	// Goodbye
	public static final String GOODBYE_REASON = "reason";
	public static final String GOODBYE_MOVE_HINT = "move_hint";
	
	/**
	 * As text, "2.0.10".compareTo(VERSION_2_0_5) is negative, because '1' sorts before '5' at the
	 * fifth character. Ordering versions by String comparison puts 2.0.10 before 2.0.5.
	 */
	public static final String VERSION_2_0_5 = "2.0.5";
	
	/**
	 * Concatenating appends it as is: SECTION_STREAM_ONE + LOW_SUFFIX gives "stream1-low". The
	 * hyphen differs from the underscores used elsewhere.
	 */
	public static final String LOW_SUFFIX = "-low";
	
	public static final String EMPTY_STRING = "";
	
	public static final String CAN_NOT_LOCK_USER = "can_not_lock_user";
	public static final String CAN_NOT_MARK_INACTIVE = "can_not_mark_inactive";

	// Reasons
	public static final String REASON = "reason";
	public static final String REASON_CHANGE_PASSWORD = "change_password";
	
	public static final String REASON_LOGIN_FAILED = "login_failed";
	public static final String REASON_ACCOUNT_DISABLED = "disabled_by_admin";
	public static final String REASON_ACCOUNT_LOCKED = "account_locked";
	public static final String REASON_INACTIVITY = "account_inactive";
	public static final String REASON_ALREADY_LOGGED_IN = "already_logged_in";
	
	public static final String REASON_PASSWORD_NOT_COMPLEX = "password_not_complex";
	
	public static final String REASON_PASSWORD_ALREADY_USED = "password_already_used";

	// Temperature formatting
	public static final String ONE_DECIMAL_PLACE = "#.#";
	/**
	 * As a java.text.DecimalFormat pattern, ONE_DECIMAL_PLACE just above keeps at most one
	 * fraction digit and drops a zero one: 21.46 gives "21.5" and 21.0 gives "21". The separator
	 * follows the format's locale.
	 */
	public static final String CELSIUS = "celsius";
	public static final String FARRENHEIT = "farrenheit";

	public static final String MISSING_PERMISSION = "missing_permission";

	/**
	 * The four CONFIGURATION_ values before the streams list equal FEATURE_INTEGRATED_ARCHIVING,
	 * FEATURE_LOCAL_WIFI, FEATURE_EXTERNAL_ARCHIVING and FEATURE_AREA_OF_INTEREST.
	 */
	public static final String CONFIGURATION_INTEGRATED_ARCHIVING = "integrated_archiving";
	
	public static final String CONFIGURATION_LOCAL_WIFI = "local_wifi";
	
	public static final String CONFIGURATION_EXTERNAL_ARCHIVING = "external_archiving";
	
	public static final String CONFIGURATION_AREA_OF_INTEREST = "area_of_interest";
	
	public static final String CONFIGURATION_STREAMS_LIST = "streams_list";
	
    /**
     * Upper-case "GET", the form HTTP uses for method names, which are case-sensitive.
     */
    public static final String HTTP_METHOD_GET = "GET";
    /**
     * Starts with a slash, so appending it to a base that already ends in one gives two slashes in
     * a row.
     */
    public static final String ENCODER_PATH_CAPABILITIES = "/capabilities";
    
    public static final String RULE_FEATURE_MIN_PERIOD = "min_period";
    
    /**
     * A full sentence with a trailing period, not a key. Its text must match exactly wherever it
     * is compared.
     */
    public static final String FAILED_TO_CONVERT_RETRIEVED_JSON = "Failed to convert retrieved JSON.";
    
    // Record modes
    public static final String REC_MODE = "rec_mode";
    public static final String REC_MODE_DISK_FULL_ALERT_THRESHOLD = "rec_mode_disk_full_alert_threshold";

    /**
     * Equal to REC_MODE + "_values" but written as a literal, as is the threshold list. Unlike
     * MESSAGE_END, changing REC_MODE does not update it.
     */
    public static final String REC_MODE_VALUES = "rec_mode_values";
    public static final String REC_MODE_DISK_FULL_ALERT_THRESHOLD_VALUES = "rec_mode_disk_full_alert_threshold_values";

    public static final String SUPPORTS_RECORD_MODES = "supports_record_modes";

    public static final String RECORDING = "recording";
    
    // Range values
    public static final String MIN = "min";
    public static final String MAX = "max";
    public static final String STEP = "step";
    
	/**
	 * Identical to HELLO_FIPS_CAPABLE. FIPS_SUPPORTED below holds a different word,
	 * "fips_supported".
	 */
	public static final String FIPS_CAPABLE = "fips_capable";

	public static final String FIPS_SUPPORTED = "fips_supported";
    
    /**
     * equals against FEATURE_SECURE_CONNECT's "secure_connect" is false, but
     * "secure_connect".startsWith(SECURE) is true.
     */
    public static final String SECURE = "secure";

} // End of Tags
