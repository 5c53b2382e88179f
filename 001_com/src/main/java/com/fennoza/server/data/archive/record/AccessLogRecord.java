/*
 * Bean holding one access-log row as filled by the archive service. Jackson serializes it into the
 * access log data entry and describes it in the generated schema. Null string fields are left out
 * of the JSON because of NON_NULL inclusion, while the primitive dateTime is always written.
 */
package com.fennoza.server.data.archive.record;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessLogRecord {
    /**
     * Epoch milliseconds, taken from the row's SQL timestamp.
     */
    private long dateTime;
    private String userName;
    private String userSource;
    private String userApp;
    private String action;
    private String actionObject;
    private String actionDest;

    /**
     * required = true marks dateTime as required in the generated JSON schema; no other property
     * here carries that mark.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Timestamp for this Record")
    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    @JsonPropertyDescription("User account initiating the action")
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonPropertyDescription("Address and port of machine initiating the action")
    public String getUserSource() {
        return userSource;
    }

    public void setUserSource(String userSource) {
        this.userSource = userSource;
    }

    @JsonPropertyDescription("Name of the application initiating the action")
    public String getUserApp() {
        return userApp;
    }

    public void setUserApp(String userApp) {
        this.userApp = userApp;
    }

    @JsonPropertyDescription("The type of action being performed")
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @JsonPropertyDescription("If the action involves doing something with something in " +
                                     "addition to the action itself then the name of the object being acted on is " +
                                     "entered here. For example, for a START STREAM entry where this involves a " +
                                     "stream being opened on an encoder the object being acted on is the encoder so " +
                                     "the encoder name will be entered")
    public String getActionObject() {
        return actionObject;
    }

    public void setActionObject(String actionObject) {
        this.actionObject = actionObject;
    }

    public String getActionDest() {
        return actionDest;
    }

    /**
     * Jackson merges annotations across a property's getter and setter, so this description
     * applies to the actionDest property.
     */
    @JsonPropertyDescription("Address and port of the item being acted upon")
    public void setActionDest(String actionDest) {
        this.actionDest = actionDest;
    }
}
