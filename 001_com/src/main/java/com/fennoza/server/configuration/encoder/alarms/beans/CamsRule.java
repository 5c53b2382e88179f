/*
 * A Jackson bean for a CAMS rule. Its fields map to snake_case JSON names through @JsonProperty.
 * Plain getters and setters let the converter fill it in.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

/**
 * A rule as PUT to CAMS at /rule. One is generated per notification of an alarm rule.
 */
public class CamsRule {
    /**
     * A UUID, written to JSON as its string form.
     */
    @JsonProperty("id")
    private UUID id;

    @JsonProperty("trigger_type")
    private String triggerType;

    @JsonProperty("type")
    private String type;

    @JsonProperty("name")
    private String name;

    /**
     * A primitive, so it is false unless set, and it is always written.
     */
    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("config")
    private CamsConfig config;

    /**
     * Encoders are strings, while domains are UUIDs.
     */
    @JsonProperty("encoders")
    private List<String> encoders;

    @JsonProperty("domains")
    private List<UUID> domains;

    /**
     * Ties the generated rule back to the alarm rule it came from. getCamsRules is keyed on this
     * id.
     */
    @JsonProperty("meta_rule_id")
    private UUID metaRuleId;

    public CamsRule() { }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CamsConfig getConfig() {
        return config;
    }

    public void setConfig(CamsConfig config) {
        this.config = config;
    }

    public List<String> getEncoders() {
        return encoders;
    }

    public void setEncoders(List<String> encoders) {
        this.encoders = encoders;
    }

    public List<UUID> getDomains() {
        return domains;
    }

    public void setDomains(List<UUID> domains) {
        this.domains = domains;
    }

    public UUID getMetaRuleId() {
        return metaRuleId;
    }

    public void setMetaRuleId(UUID metaRuleId) {
        this.metaRuleId = metaRuleId;
    }
}
