/*
 * Holds one alarm rule as a Jackson-mapped object: name, description, id, events, actions,
 * domains, notifications and client data, plus the version, status and encoder id that StoredAlarm
 * exposes. toJSONObject and fromJSONObject move the rule to and from org.json form through an
 * ObjectMapper with JsonOrgModule, so the JSONArray and JSONObject fields travel as plain JSON.
 * The class also defines key-name constants and parameter helpers: prepForFrontend renames "@"
 * keys in event and action params to a "frontend_only_" form, and forEachParam walks a param map
 * while skipping such keys. getAllEncoders and prepForFrontend read the events (and
 * prepForFrontend the actions), so those must be set before either is called.
 */
package com.fennoza.server.cams.data.alarms;

import com.fennoza.server.configuration.encoder.alarms.StoredAlarm;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlarmMetaRule implements StoredAlarm {

    public enum Status {

        STATUS_FAILED("failed"),
        STATUS_DELETED("deleted"),
        STATUS_DELETE_FAILED("delete_failed"),
        STATUS_DISABLED("disabled"),
        STATUS_ENABLED("enabled"),
        STATUS_PENDING("pending"),
        STATUS_UNKNOWN("unknown");

        private final String m_status;

        Status(String stat) {
            m_status = stat;
        }

        public final String getStatus() {
            return m_status;
        }
        
        /**
         * The comparison ignores case, so "Enabled" or "ENABLED" both give STATUS_ENABLED; null,
         * empty or any other text falls through every check to STATUS_UNKNOWN instead of throwing.
         */
        public static Status parse(String status) {
            if (StringUtils.equalsIgnoreCase(status, Status.STATUS_FAILED.getStatus())) {
                return Status.STATUS_FAILED;
            }
            if (StringUtils.equalsIgnoreCase(status, Status.STATUS_DELETED.getStatus())) {
                return Status.STATUS_DELETED;
            }
            if (StringUtils.equalsIgnoreCase(status, Status.STATUS_ENABLED.getStatus())) {
                return Status.STATUS_ENABLED;
            }
            if (StringUtils.equalsIgnoreCase(status, Status.STATUS_DISABLED.getStatus())) {
                return Status.STATUS_DISABLED;
            }
            if (StringUtils.equalsIgnoreCase(status, Status.STATUS_DELETE_FAILED.getStatus())) {
                return Status.STATUS_DELETE_FAILED;
            }
            if (StringUtils.equalsIgnoreCase(status, Status.STATUS_PENDING.getStatus())) {
                return Status.STATUS_PENDING;
            }
            return Status.STATUS_UNKNOWN;
        }
    }
    /**
     * Name, description and id start as empty strings rather than null until set or read from
     * JSON.
     */
    private String m_description = "";
    private String m_name = "";

    @JsonProperty("domains")
    public JSONArray getDomains() {
        return m_domains;
    }

    @JsonProperty("domains")
    public void setDomains(JSONArray domains) {
        this.m_domains = domains;
    }
    private String m_id = "";
    private AlarmMetaRuleEvents m_events;
    private List<AlarmMetaRuleAction> m_actions;
    private JSONArray m_domains;
    private JSONArray m_notifications;
    private JSONObject m_client_data;
    private String version;

    @JsonProperty("description")
    public String getDescription() {
        return m_description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        m_description = description;
    }

    @JsonProperty("name")
    public String getName() {
        return m_name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        m_name = name;
    }

    @JsonProperty("id")
    @Override
    public String getId() {
        return m_id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        m_id = id;
    }

    @JsonProperty("events")
    public AlarmMetaRuleEvents getEvents() {
        return m_events;
    }

    @JsonProperty("events")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public void setEvents(AlarmMetaRuleEvents events) {
        m_events = events;
    }

    @JsonProperty("actions")
    public List<AlarmMetaRuleAction> getActions() {
        return m_actions;
    }

    @JsonProperty("actions")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public void setActions(List<AlarmMetaRuleAction> actions) {
        m_actions = actions;
    }

    @JsonProperty("notifications")
    public JSONArray getNotifications() {
        return m_notifications;
    }

    @JsonProperty("notifications")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public void setNotifications(JSONArray notifications) {
        m_notifications = notifications;
    }

    @JsonProperty("client_data")
    public JSONObject getClientData() {
        return m_client_data;
    }

    @JsonProperty("client_data")
    public void setClientData(JSONObject client_data) {
        m_client_data = client_data;
    }

    @JsonIgnore
    public Set<String> getAllEncoders(){
        Set<String> encoders = new HashSet<>();
        m_events.getEventList().forEach(e->{
            if (StringUtils.isNotBlank(e.getEncoder())){
                encoders.add(e.getEncoder());
            }
        });
        return encoders;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    public static final String STATUS = "status";
    public static final String CAMS_RULE_ID = "id";


    //event properties
    public static final String EVENT_LIST = "event_list";
    public static final String ID = "id";
    private int encoderId = -200;

    //action properties
    public static final String TYPE = "type";
    /**
     * These three type values are the only ones isSupportedConfigType accepts.
     */
    public static final String TYPE_TVI = "tvi";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_SMS = "sms";

    public static final String PARAMS = "params";
    public static final String PARAMS_USERS = "users";
    public static final String PARAMS_GROUPS = "groups";
    public static final String PARAMS_SUBJECT = "subject";
    public static final String PARAMS_CONTENT = "content";
    public static final String PARAMS_PHONE_NUMBER = "phone_number";
    public static final String PARAMS_EMAIL_ADDRESS = "email_address";
    public static final String PARAMS_INITIAL_STATE = "initial_state";
    /**
     * Because this key begins with "frontend_only_", forEachParam never passes a param of this
     * name to its action.
     */
    public static final String PARAMS_EVENT_TYPE = "frontend_only_event_type";

    public static final String ENCODER = "encoder";
    /**
     * Serializes this object to a Jackson tree and converts the tree into a JSONObject, using a
     * new mapper on each call; any Jackson failure is rethrown as its original exception.
     */
    @SneakyThrows
    public JSONObject toJSONObject() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper().registerModule(new JsonOrgModule());
        return mapper.<JSONObject>treeToValue(mapper.valueToTree(this), JSONObject.class);
    }

    public static final String SAVED_VERSION = "saved_version";

    /**
     * A rule that never had its status set reports STATUS_UNKNOWN.
     */
    private Status status = Status.STATUS_UNKNOWN;

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
    }

    public int getEncoderId() {
        return encoderId;
    }

    @Override
    public void setEncoderId(int encoderId) {
        this.encoderId = encoderId;
    }

    /**
     * Parses the object's string form; unknown keys are ignored because of the class-level
     * annotation, and every failure, including a null argument, is rethrown wrapped in a
     * RuntimeException.
     */
    public static AlarmMetaRule fromJSONObject(JSONObject object) {
        try{
            ObjectMapper mapper = new ObjectMapper().registerModule(new JsonOrgModule());
            return mapper.readValue(object.toString(), AlarmMetaRule.class);
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public static void forEachParam(Map<String, String> params, BiConsumer<String, String> action){
        params.forEach((key, value) -> {
            String nameCopy = key;
            if(nameCopy.startsWith("@")) {
                if(nameCopy.startsWith("@@") == false) {
                    return;
                }
                nameCopy = nameCopy.substring(1);
            }
            if(nameCopy.startsWith("frontend_only_")) {
                return;
            }
            action.accept(nameCopy, value);
        });
    }

    /**
     * Checks that the description is at most 512 characters long.
     */
    public boolean validate() {
        // A 512-character description still passes; 513 characters fail.
        if(getDescription().length() > 512) {
            return false;
        }
        return true;
    }

    /**
     * The match is exact and case-sensitive, so "TVI" or null returns false.
     */
    public boolean isSupportedConfigType(String type) {
        if(AlarmMetaRule.TYPE_TVI.equals(type)) {
            return true;
        }
        if(AlarmMetaRule.TYPE_EMAIL.equals(type)) {
            return true;
        }
        if(AlarmMetaRule.TYPE_SMS.equals(type)) {
            return true;
        }
        return false;
    }

    @Override
    public void prepForFrontend() {
        m_events.getEventList().forEach(event -> {
            Map<String, String> params = new LinkedHashMap<>();
            event.getParams().forEach((key, value) -> {
                params.put(key.replace("@", "frontend_only_"), value);
            });
            event.setParams(params);
        });
        m_actions.forEach( action -> {
            Map<String, String> params = new LinkedHashMap<>();
            action.getParams().forEach((key, value) -> {
                params.put(key.replace("@", "frontend_only_"), value);
            });
            action.setParams(params);
        });
    }
}
