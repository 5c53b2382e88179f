/*
 * Records the status of one rule on one side, with system naming that side (for example one of the
 * CAMS or ENCODER constants) alongside the rule's UUID.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fennoza.server.cams.data.alarms.AlarmMetaRule;

import java.util.UUID;

public class RuleStatus {

    public static String CAMS = "CAMS";
    public static String ENCODER = "ENCODER";

    private String            system;
    private UUID              ruleUUID;
    private AlarmMetaRule.Status status;

    public RuleStatus(){ }

    /**
     * Leaves ruleUUID and status null for later setters.
     */
    public RuleStatus( String system ){
        this.system = system;
    }

    public RuleStatus( String system, UUID ruleUUID, AlarmMetaRule.Status status ){
        this.system   = system;
        this.ruleUUID = ruleUUID;
        this.status   = status;
    }

    /**
     * Parses ruleId with UUID.fromString, which throws IllegalArgumentException on text that is
     * not a UUID and NullPointerException on null, so no instance is built from a bad id.
     */
    public RuleStatus( String system, String ruleId, AlarmMetaRule.Status status ){
        this( system, UUID.fromString(ruleId), status );
    }

    public AlarmMetaRule.Status getStatus() {
        return status;
    }

    public void setStatus(AlarmMetaRule.Status status) {
        this.status = status;
    }

    public UUID getRuleUUID() {
        return ruleUUID;
    }

    public void setRuleUUID(UUID ruleUUID) {
        this.ruleUUID = ruleUUID;
    }

}
