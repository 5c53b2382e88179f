/*
 * Bean for one notification row, written by Jackson as an element of the camsNotification data
 * array and described in its schema. Its rule is a nested CamsRuleDefRecord object, and metaData
 * is written as a JSON object whose entries take whatever JSON form Jackson gives each value. Null
 * fields are omitted, while id and dateTime, being primitives, are always present.
 */
package com.fennoza.server.data.archive.record;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CamsNotificationRecord {
    private long id;
    private long dateTime;
    private String subject;
    private String content;
    private String state;
    private Map<String, Object> metaData;
    /**
     * When this is null the rule field is left out of the JSON entirely.
     */
    private CamsRuleDefRecord rule;

    @JsonPropertyDescription("Internal ID of this Notification")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @JsonPropertyDescription("Timestamp for this Notification")
    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    @JsonPropertyDescription("Subject line for this Notification")
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @JsonPropertyDescription("Body text for this Notification")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @JsonPropertyDescription("The current processing state of this Notification")
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @JsonPropertyDescription("Additional metadata associated with this Notification")
    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData;
    }

    @JsonPropertyDescription("Details of the rule which triggered this Notification")
    public CamsRuleDefRecord getRule() {
        return rule;
    }

    public void setRule(CamsRuleDefRecord rule) {
        this.rule = rule;
    }
}
