/*
 * Bean describing the rule behind a notification, serialized as the nested rule object inside each
 * CamsNotificationRecord. Each of its three string fields is omitted from the JSON when null, so
 * an all-null rule becomes an empty object.
 */
package com.fennoza.server.data.archive.record;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CamsRuleDefRecord {
    private String name;
    private String triggerType;
    private String type;

    @JsonPropertyDescription("User defined name for this Rule")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonPropertyDescription("The type of trigger which can activate this Rule")
    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    @JsonPropertyDescription("The type of Rule")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
