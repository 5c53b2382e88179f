/*
 * Stored alarm that runs scheduled actions and notifications from a start time with a repeat
 * interval, tied to one encoder, with a title, description and free-form front-end data. Jackson
 * maps it to JSON through the annotated accessors, renaming utcStart to start and webUIData to
 * frontendData. fromJson builds an instance from a string while skipping unknown keys. isValid
 * decides whether an instance is complete, and prepForFrontend rewrites action parameter keys in
 * place.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.encoder.alarms.StoredAlarm;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are skipped instead of failing fromJson, so input with extra keys still
 * parses.
 */
@JsonIgnoreProperties( ignoreUnknown=true )
public class ScheduleActionAlarm implements StoredAlarm {
    private String                     id;
    private String                     version;
    private int encoderId;
    /**
     * -200 marks start and repeat as not set; isValid rejects an alarm that still holds it in
     * either field, so a real value of -200 cannot be used.
     */
    private long                       utcStart     = -200L;
    private long                       repeat       = -200L;
    private String                     title;
    private String                     description;
    private Map<String, Object>        webUIData;
    private List<ScheduleAction>       actions;
    private AlarmMetaRule.Status status;

    /**
     * Starts empty rather than null because isValid calls notifications.isEmpty() without a null
     * check.
     */
    private List<Notification> notifications = new ArrayList<>();

    private String encoderName;
    private String     domain;

    public ScheduleActionAlarm(){ }

    public ScheduleActionAlarm( String title ){
        // Gets a fresh random UUID as id; every other constructor takes the id from the caller or,
        // for the no-arg one, leaves it null.
        this.id = UUID.randomUUID().toString();
        this.title = title;
    }

    public ScheduleActionAlarm( String id, String title ){
        this.id    = id;
        this.title = title;
    }

    /**
     * actions stays null here, which counts as no actions.
     */
    public ScheduleActionAlarm( String id, long utcStart, long repeat, String title,
                                String description, Map<String,Object> webUIData ){
        this.id = id;
        this.utcStart = utcStart;
        this.repeat = repeat;
        this.title  = title;
        this.description = description;
        this.webUIData = webUIData;
    }

    public ScheduleActionAlarm( String id, long utcStart, long repeat, String title,
                                String description, Map<String,Object> webUIData,
                                List<ScheduleAction> actions ){
        this.id = id;
        this.utcStart = utcStart;
        this.repeat = repeat;
        this.title  = title;
        this.description = description;
        this.webUIData = webUIData;
        this.actions = actions;
    }

    @JsonProperty( value = "encoderId" )
    public int getEncoderId(){ return encoderId; }

    @Override
    @JsonProperty( value = "encoderId" )
    public void setEncoderId( int encoderId ){ this.encoderId = encoderId; }

    @Override
    @JsonProperty( value="id" )
    public String getId(){
        return id;
    }

    @JsonProperty( value="id" )
    public void setId( String id ){
        this.id = id;
    }

    @JsonProperty( value="start" )
    public long getUtcStart(){
        return utcStart;
    }

    @JsonProperty( value="start" )
    public void setUtcStart( long utcStart ){
        this.utcStart = utcStart;
    }

    @JsonProperty( value="repeat" )
    public long getRepeat(){
        return repeat;
    }

    @JsonProperty( value="repeat" )
    public void setRepeat( long repeat ){
        this.repeat = repeat;
    }

    @JsonProperty( value="title" )
    public String getTitle(){
        return title;
    }

    @JsonProperty( value="title" )
    public void setTitle( String title ){
        this.title = title;
    }

    @JsonProperty( value="description" )
    public String getDescription(){
        return description;
    }

    @JsonProperty( value="description" )
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty( value="frontendData" )
    public Map<String, Object> getWebUIData(){
        return webUIData;
    }

    @JsonProperty( value="frontendData" )
    public void setWebUIData( Map<String,Object> webUIData ){
        this.webUIData = webUIData;
    }

    @JsonProperty( value="actions" )
    public List<ScheduleAction> getActions() {
        return actions;
    }

    @JsonProperty( value="actions" )
    public void setActions(List<ScheduleAction> actions) {
        this.actions = actions;
    }

    @Override
    @JsonProperty( value="status" )
    public AlarmMetaRule.Status getStatus(){
        return this.status;
    }

    @Override
    @JsonProperty( value="status" )
    public void setStatus( AlarmMetaRule.Status status ){
        this.status = status;
    }

    /**
     * Valid only if there is at least one action or notification, the title is non-empty, and
     * neither start nor repeat is -200. notifications must be non-null; a null actions list counts as empty.
     */
    @JsonIgnore
    public boolean isValid(){
        // Example: empty actions, one notification, title Night, start 0 and repeat 3600 give
        // true; the same alarm with repeat still at -200 gives false.
        return !(   (((actions == null || actions.isEmpty()) && notifications.isEmpty()) || StringUtils.isEmpty(title)
                            || utcStart == -200L || repeat == -200L ));
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    public String getEncoderName() {
        return encoderName;
    }

    public void setEncoderName(String encoderName) {
        this.encoderName = encoderName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomainName(String domain) {
        this.domain = domain;
    }

    @Override
    public void prepForFrontend(){
        // With no actions list there is nothing to rewrite.
        if (actions == null)
            return;
        actions.forEach(
            scheduleAction -> {
                LinkedHashMap params = new LinkedHashMap<>();
                scheduleAction.getParams().forEach(
                    (key, value) -> params.put(key.replace("@", "hidden_"), value)
                );
                scheduleAction.setParams(params);
            }
        );
    }

    /**
     * static creator.
     *
     * @param s JSON string
     * @return ScheduleActionAlarm instance
     */
    public static ScheduleActionAlarm fromJson( String s ){
        try {
            // A new ObjectMapper is built on each call, with JsonOrgModule registered so org.json
            // JSONObject and JSONArray values can be bound. Any failure, from malformed JSON to a
            // type mismatch, is rethrown unchecked as a RuntimeException wrapping the cause.
            ObjectMapper mapper = new ObjectMapper()
                    .registerModule(new JsonOrgModule());

            return mapper.readValue(s, ScheduleActionAlarm.class);
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
