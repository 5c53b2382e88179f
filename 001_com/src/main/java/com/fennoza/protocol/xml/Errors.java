/*
 * Gathers the protocol's error codes as string constants under area headings; each value is a
 * lower-case, underscore-joined string. Every field is a public static final String set from a
 * literal, so Java inlines the value into each class that reads it, and a changed value reaches
 * only classes compiled again. Two values are each held by two constants, so code holding one of
 * those strings cannot tell which constant it came from.
 */
package com.fennoza.protocol.xml;

public class Errors
{
    //Common
    public static final String INCOMPATIBLE_VERSION  = "incompatible_version";
    public static final String MINIMUM_VERSION       = "minimum_version";
    public static final String INVALID_SESSION       = "invalid_session";
    public static final String NAME_IN_USE           = "name_in_use";
    public static final String UNKNOWN_ROLE          = "unknown_role";
    public static final String ACCOUNT_LOCKED        = "account_locked";
    public static final String ACCOUNT_DISABLED      = "account_disabled";
    public static final String ACCOUNT_INACTIVE      = "account_inactive";
    public static final String UNKNOWN_ROUTE         = "unknown_route";
    public static final String NOT_ROUTABLE          = "not_routable";
    public static final String ENCODER_HUNG_UP       = "encoder_hung_up";
    public static final String ENCODER_DISCONNECTED  = "encoder_disconnected";
    public static final String ENCODER_UNAUTHENTICATED  = "encoder_unauthenticated";
    public static final String UNKNOWN_STREAM        = "unknown_stream";
    public static final String UNKNOWN_TYPE          = "unknown_type";
    public static final String UNKNOWN_TRANSPORT     = "unknown_transport";
    public static final String STREAM_ALREADY_OPEN   = "stream_already_open";
    public static final String STREAM_IN_USE         = "stream_in_use";
    public static final String STREAM_NOT_READY      = "stream_not_ready";
    public static final String NO_CONNECTION_TO_SERVER  = "no_connection_to_server";
    /**
     * The value spells out 'communication' although the name shortens it; values elsewhere also
     * drop or reorder the name's words, so a value can't be built from a constant's name.
     */
    public static final String NO_COMM_WITH_SERVER   = "no_communication_with_server";
    public static final String NO_RESPONSE_FROM_SERVER = "no_response_from_server";
    public static final String UNSUPPORTED_TRANSPORT = "unsupported_transport";
    public static final String NO_CAMERA_CONTROL     = "no_camera_control";
    public static final String VIEWERS_ATTACHED      = "viewers_attached";
    public static final String NO_DEEP_SLEEP         = "no_deep_sleep";
    public static final String DB_ERROR              = "db_error";

    //Camera errors
    public static final String CAM_BAD_PARAMETERS    = "bad_parameters";
    /**
     * Under this heading only the two connect codes name a device in their value; 'bad_parameters'
     * and 'open_failed' carry no camera word, so the string alone does not show which group it
     * belongs to.
     */
    public static final String CAM_ENC_CONNECT_FAILED = "encoder_connect_failed";
    public static final String CAM_CONNECT_FAILED    = "camera_connect_failed";
    public static final String CAM_OPEN_FAILED       = "open_failed";

    //Authentication errors
    public static final String NOT_AUTHORIZED          = "not_authorized";
    public static final String NOT_AUTHENTICATED       = "not_authenticated";
    public static final String AUTHENTICATION_FAILED   = "authentication_failed";
    public static final String WRONG_DOMAIN            = "wrong_domain";
    /**
     * The value omits the name's '_connected' suffix, as do the encoder and component counterparts
     * below it.
     */
    public static final String TOO_MANY_VIEWERS_CONNECTED = "too_many_viewers";
    public static final String TOO_MANY_ENCODERS_CONNECTED = "too_many_encoders";
    public static final String TOO_MANY_COMPONENTS_CONNECTED = "too_many_components";
    /**
     * 'configure_error' and 'configure_failed' are separate strings, and string comparison treats
     * them as unrelated.
     */
    public static final String CONFIGURE_ERROR         = "configure_error";
    public static final String CONFIGURE_FAILED        = "configure_failed";

    //Unknown error
    public static final String UNKNOWN_ERROR            = "unknown_error";
    
    //GStar
    public static final String COULD_NOT_WAKE_UP_ENCODER = "could_not_wake_up_encoder";
    /**
     * Unlike the name, the value includes 'gstar', as does the phone number code two lines down.
     */
    public static final String NO_ESN                 = "no_gstar_esn";
    public static final String SMS_GATEWAY_FAILURE    = "sms_gateway_failure";
    public static final String NO_PHONE_NUMBER        = "no_gstar_phone_number";
    public static final String ENCODER_STOPPED        = "encoder_stopped";
    public static final String LOCAL_CONTROL_NOT_CONNECTED = "local_control_not_connected";
    public static final String COULD_NOT_CONNECT_TO_LOCAL_SYSTEM = "could_not_connect_to_local_system";
    
    //Enhance
    public static final String ENHANCE_IN_USE         = "enhance_in_use";
    /**
     * The ENHANCE_ prefix does not appear in these values, and 'bad_params' below differs from the
     * camera group's 'bad_parameters' and from 'invalid_parameter', so no two of the three
     * parameter codes compare equal.
     */
    public static final String ENHANCE_BAD_DECODER_IDX= "bad_decoder_idx";
    public static final String ENHANCE_BAD_STORE_IDX  = "bad_store_idx";
    public static final String ENHANCE_BAD_PARAMS     = "bad_params";
    
    //Archive
    public static final String INVALID_ARCHIVE_TIME     = "invalid_archive_time";
    public static final String INVALID_ARCHIVE_SPEED    = "invalid_archive_speed";
    public static final String NO_ARCHIVE_PRESENT       = "no_archive_present";
    public static final String ARCHIVE_ALREADY_PLAYING  = "archive_already_playing";
    public static final String ARCHIVE_PLAYBACK_IN_USE  = "archive_playback_in_use";
    public static final String ARCHIVE_NOT_PLAYING      = "archive_not_playing";
    public static final String ARCHIVE_PLAYBACK_DISABLED= "archive_playback_disabled";
    /**
     * The three lookup codes run from days to hours to minutes, with minutes shortened to 'mins'
     * in both name and value.
     */
    public static final String NO_DAYS_FOUND            = "no_days_found";
    public static final String NO_HOURS_FOUND           = "no_hours_found";
    public static final String NO_MINS_FOUND            = "no_mins_found";
    
    public static final String INVALID_BOOKMARK_INDEX    = "invalid_bookmark_index";
    public static final String INVALID_BOOKMARK_SETTINGS = "invalid_bookmark_settings";
    public static final String COULD_NOT_SAVE_BOOKMARKS = "could_not_save_bookmarks";

    //Resources
    public static final String UNKNOWN_RESOURCE          = "unknown_resource";
    public static final String RESOURCE_ALREADY_LOCKED   = "resource_already_locked";
    public static final String RESOURCE_NOT_OWNED        = "resource_not_owned";
    
    public static final String UPDATE_IN_PROGRESS        = "update_in_progress";

    public static final String ALREADY_DOWNLOADING       = "already_downloading";
    public static final String DOWNLOAD_COMPLETE         = "download_complete";
    public static final String NOT_DOWNLOADING           = "not_downloading";
    public static final String DOWNLOAD_NOT_COMPLETE     = "download_not_complete";

    //Secure Associations
    public static final String NEGOTIATION_FAILED        = "negotiation_failed";
    public static final String CHANNEL_NOT_SECURE        = "channel_not_secure";
    public static final String BAD_SA_ID                 = "bad_sa_id";
    public static final String ENCRYPT_FAILED_ERROR      = "encrypt_failed_error";
    
    //Account Command Errors
    public static final String AC_ALREADY_EXISTS             = "already_exists";
    /**
     * Holds the same string as SERVER_ERROR at the end of the class, so equals() cannot tell them
     * apart, and one string switch may use only one of them as a case label, since Java rejects
     * duplicate labels. The AC_ prefix is absent from every value in this group.
     */
    public static final String AC_SERVER_ERROR               = "server_error";
    public static final String AC_LAST_ADMIN                 = "last_admin";
    public static final String AC_LAST_DOMAIN                = "last_domain";
    public static final String AC_UNKNOWN_PRINCIPAL          = "unknown_principal";
    public static final String AC_NOT_A_GROUP                = "not_a_group";
    public static final String AC_NOT_AN_ENCODER_GROUP       = "not_an_encoder_group";
    public static final String AC_NOT_A_DOMAIN               = "not_a_domain";
    public static final String AC_NOT_A_DOMAIN_MEMBER        = "not_a_domain_member";
    /**
     * Shares the value 'not_a_user' with NOT_A_USER in the password group; the same comparison and
     * switch-label limits apply.
     */
    public static final String AC_NOT_A_USER                 = "not_a_user";
    public static final String AC_NOT_AN_ENCODER             = "not_an_encoder";
    public static final String AC_UNKNOWN_CAPABILITY         = "unknown_capability";
    public static final String AC_INVALID_PRINCIPAL_NAME     = "invalid_principal_name";
    public static final String AC_INVALID_DOMAIN_NAME        = "invalid_domain_name";
    public static final String AC_INVALID_PRINCIPAL_TYPE     = "invalid_principal_type";
    public static final String AC_ALREADY_A_DOMAIN_MEMBER    = "already_a_domain_member";
    public static final String AC_REMOVE_DOMAIN_ADMIN        = "remove_domain_admin";
    /**
     * The name runs 'PRIMARYDOMAIN' together but the value splits it as 'primary_domain'.
     */
    public static final String AC_CANNOT_DELETE_PRIMARYDOMAIN = "cannot_delete_primary_domain";
    public static final String AC_CANNOT_DELETE_ADMINISTRATION_DOMAIN = "cannot_delete_administration_domain";
    
    //Encoder datastore
    public static final String DB_EXPORT_FAILED_ERROR    = "export_failed";
    /**
     * Values in this group drop the names' DB_ prefix and _ERROR suffix, while DB_ERROR in the
     * common group keeps 'db' in its value.
     */
    public static final String DB_RESTORE_FAILED_ERROR   = "restore_failed";
    public static final String DOMAIN_EXPORT_FAILED_ERROR= "domain_export_failed";
    public static final String DOMAIN_IMPORT_FAILED_ERROR= "domain_import_failed";
    public static final String DOMAIN_EMPTY              = "domain_empty";
    
    //System encryption
    public static final String ENCRYPTION_REQUIRED       = "encryption_required";
    
    //Platform capabilities
    public static final String NOT_SUPPORTED             = "not_supported";
    
    //Licensing
    public static final String NO_LICENCE                = "no_licence";
    /**
     * Values here spell the word both ways: NO_LICENCE's value uses 'licence', this one 'license',
     * and EXCEEDS_CAMERA_LICENCE's value ends in 'license'; match through the constants rather
     * than a retyped string.
     */
    public static final String LICENSE_DISABLED         = "license_disabled";
    public static final String GRACE_PERIOD_EXPIRED     = "grace_period_expired";
    public static final String NO_DEVICE                 = "no_device";
    public static final String INVALID_LICENSE_TYPE      = "invalid_license_type";
    public static final String EXCEEDS_CAMERA_LICENCE     = "exceeds_camera_license";
    
    /**
     * The value adds '_mode' to the name's words, giving 'audio_only_mode_invalid_operation'.
     */
    public static final String AUDIO_ONLY_INVALID_OPERATION = "audio_only_mode_invalid_operation";
    
    //OPS
    public static final String OPS_MESSAGE_NOT_AVAILABLE = "ops_message_not_available";
    public static final String NOT_AN_OPERATION          = "not_an_operation";
    public static final String NOT_AN_OPS_ASSET          = "not_an_ops_asset";
    
    //Camera
    public static final String INVALID_PARAMETER         = "invalid_parameter";
    public static final String PORT_IN_USE               = "port_in_use";
    public static final String PTZ_ADDRESS_IN_USE        = "ptz_address_in_use";
    public static final String ONLY_ONE_CAMERA_ALLLOWED  = "only_one_camera_allowed";
    /**
     * The three conflict codes share the 'conflicting_ptz_' value prefix and differ only in the
     * last part: protocol, baud rate or port mode.
     */
    public static final String CONFLICTING_PTZ_PROTOCOL  = "conflicting_ptz_protocol";
    public static final String CONFLICTING_PTZ_BAUD_RATE = "conflicting_ptz_baud_rate";
    public static final String CONFLICTING_PTZ_PORT_MODE = "conflicting_ptz_port_mode";
    
    //Password and authentication
    public static final String PASSWORD_REQUIRES_UPPER_CASE     = "password_requires_upper_case";
    public static final String PASSWORD_REQUIRES_NUMERIC        = "password_requires_numeric";
    public static final String PASSWORD_REQUIRES_NON_ALPHA      = "password_requires_non_alpha";
    public static final String PASSWORD_TOO_SHORT               = "password_too_short";
    public static final String PASSWORD_TOO_LONG                = "password_too_long";
    public static final String PASSWORD_DICTIONARY_MATCH        = "password_dictionary_match";
    public static final String PASSWORD_CONSECUTIVE_CHARACTERS  = "password_consecutive_characters";
    public static final String PASSWORD_CANNOT_EQUAL_USERNAME   = "password_cannot_equal_username";
    public static final String PRINCIPAL_NAME_TOO_SHORT         = "principal_name_too_short";
    public static final String PASSWORD_REUSE                   = "password_reuse";
    /**
     * Same value as AC_NOT_A_USER in the account group.
     */
    public static final String NOT_A_USER                       = "not_a_user";

    public static final String PASSWORD_EXPIRED                 = "password_expired";
    public static final String PASSWORD_RESET_REQUIRED          = "password_reset_required";
    public static final String SET_PASSWORD_FAILED              = "set_password_failed";
    /**
     * The two TOTP values differ only by '_enrolment', spelled with one l in both name and value.
     */
    public static final String TOTP_V1_REQUIRED                 = "totp_v1_required";
    public static final String TOTP_V1_ENROLMENT_REQUIRED       = "totp_v1_enrolment_required";
    public static final String ADDITIONAL_FACTOR_FAILED         = "additional_factor_failed";
    /**
     * This value and the code-reuse value below drop the 'additional_factor' prefix that the
     * failed and required codes keep, so 'invalid_code' and 'code_reuse' carry no sign of their
     * group.
     */
    public static final String ADDITIONAL_FACTOR_INVALID_CODE   = "invalid_code";
    public static final String ADDITIONAL_FACTOR_CODE_REUSE     = "code_reuse";
    public static final String ADDITIONAL_FACTOR_REQUIRED       = "additional_factor_required";
    public static final String AMBIGUOUS_IDENTIFIER             = "ambiguous_identifier";
    public static final String EMERGENCY_CODES_EXHAUSTED        = "emergency_codes_exhausted";
    /**
     * These values put 'invalid' and 'reuse' after 'emergency_code', the reverse of the word order
     * in 'invalid_code'.
     */
    public static final String EMERGENCY_CODE_INVALID           = "emergency_code_invalid";
    public static final String EMERGENCY_CODE_REUSE             = "emergency_code_reuse";
    public static final String FEATURE_NOT_AVAILABLE            = "feature_not_available";

    //Firmware
    public static final String FIRMWARE_INVALID_FILE            = "invalid_firmware_file";
    /**
     * The value reads 'firmware_exists_on_server', not the name's words, and the file code above
     * reorders its words as 'invalid_firmware_file'.
     */
    public static final String FIRMWARE_ALREADY_EXISTS          = "firmware_exists_on_server";
    public static final String FIRMWARE_STORAGE_ERROR           = "firmware_storage_error";
    public static final String FIRMWARE_INVALID_REQUEST         = "firmware_invalid_request";
    public static final String FIRMWARE_UPDATE_ERROR            = "firmware_update_error";
    /**
     * Sits under the firmware heading though its value names no firmware.
     */
    public static final String ENCODER_SLEEPING                 = "encoder_sleeping";

    //Config
    public static final String BACKUP_ALREADY_EXISTS            = "backup_exists_on_server";
    public static final String BACKUP_STORAGE_ERROR             = "backup_storage_error";
    public static final String BACKUP_INVALID_FILE              = "invalid_backup_file";
    public static final String BACKUP_FAILED                    = "backup_failed";
    /**
     * Listed with the failure codes though its value names a partial success.
     */
    public static final String BACKUP_SUCCESS_PARTIAL           = "backup_success_partial";
    public static final String BACKUP_DUPLICATE_PRINCIPAL       = "backup_duplicate_principal";
    public static final String CONFIGURATION_PERSIST_ERROR      = "configuration_persist_error";

    /**
     * This and the following license and rule-limit codes sit under no heading; the license values
     * here all spell 'license' with an s.
     */
    public static final String NOT_FOUND                        = "not_found";
    public static final String LICENSE_ALLOCATION_FAILED        = "license_allocation_failed";
    public static final String LICENSE_CONFLICT                 = "license_conflict";
    public static final String LICENSE_REQUEST_INVALID          = "license_request_invalid";
    public static final String NOT_LICENSED                     = "not_licensed";
    public static final String LICENSE_HOST_ID_INVALID          = "license_host_id_invalid";
    public static final String DEPRECATED                       = "deprecated";
    public static final String TOO_MANY_RULES                   = "too_many_rules";
    public static final String TOO_MANY_ACTIONS                 = "too_many_actions";

    //Protocol Handling
    public static final String NOT_READY                        = "not_ready";
    /**
     * Same value as AC_SERVER_ERROR, so a 'server_error' string matches both constants.
     */
    public static final String SERVER_ERROR                     = "server_error";
    public static final String NO_SUPPORTED_VERSION             = "no_supported_version";

}
