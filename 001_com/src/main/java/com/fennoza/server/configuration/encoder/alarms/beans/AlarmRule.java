/*
 * Read-only contract for an alarm rule, exposing its id, name, event group, encoder and domain
 * lists and notifications. It also holds the shared string keys used in rule JSON and metadata
 * maps. The keys are plain constants, and several share a value, so code that looks them up cannot
 * tell those apart.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import java.util.List;

public interface AlarmRule {
    String STATUS = "status";
    /**
     * Same value as ID; both resolve to the key id.
     */
    String CAMS_RULE_ID = "id";
    String EVENT_LIST = "event_list";

    String ID = "id";
    String TYPE = "type";
    String TYPE_TVI = "tvi";
    String TYPE_EMAIL = "email";
    String TYPE_SMS = "sms";
    String TYPE_WEBHOOK = "webhook";

    String PARAMS = "params";
    String PARAMS_USERS = "users";
    String PARAMS_GROUPS = "groups";
    String PARAMS_SUBJECT = "subject";
    String PARAMS_CONTENT = "content";
    String PARAMS_PHONE_NUMBER = "phone_number";
    String PARAMS_EMAIL_ADDRESS = "email_address";

    String PARAMS_URL = "url";
    String PARAMS_CONTENT_TYPE = "content_type";
    String PARAMS_CERTIFICATE_CHECK = "certificate_check";

    String PARAMS_INITIAL_STATE = "initial_state";
    String OLD_PARAMS_EVENT_TYPE = "@event_type";
    String PARAMS_INPUT = "input";

    String METADATA_ENCODERS = "encoders";
    String METADATA_STREAM = "stream";
    String METADATA_DEVICE = "device";
    String METADATA_CAMS_RULE_ID = "cams_rule_id";
    String METADATA_CAMS_REF_ID = "cams_ref_id";
    String METADATA_CAMS_RULES_STATUS = "cams_rules_status";
    String METADATA_ENCODER_RULE_STATUS = "encoder_rule_status";
    String METADATA_PRINCIPAL_NAME = "principalName";
    String METADATA_TIMESTAMP = "timestamp";
    String METADATA_NAME = "name";
    /**
     * Same value as STATUS.
     */
    String METADATA_STATUS = "status";
    String METADATA_FRIENDLY_NAME = "friendly_name";
    String METADATA_DESCRIPTION = "description";
    String METADATA_ENCODER_RULE_ID = "encoder_rule_id";


    String ENCODER = "encoder";


    String getId();

    String getName();

    AlarmEvent getEvents();

    List<String> getEncoders();

    List<String> getDomains();

    List<Notification> getNotifications();
}
