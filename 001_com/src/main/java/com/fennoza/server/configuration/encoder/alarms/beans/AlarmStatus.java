/*
 * Mutable holder for one alarm's status as seen from three sides: an overall value, the CAMS side
 * and the encoder side, each an AlarmMetaRule.Status, tagged with a type and id string. Nothing
 * here derives status from camsStatus and encoderStatus. Callers set each one separately, and any
 * of them may stay null.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fennoza.server.cams.data.alarms.AlarmMetaRule;

public class AlarmStatus {
    private String type;
    private String id;
    private AlarmMetaRule.Status status;
    private AlarmMetaRule.Status camsStatus;
    private AlarmMetaRule.Status encoderStatus;

    public AlarmStatus() { }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AlarmMetaRule.Status getStatus() {
        return status;
    }

    public void setStatus(AlarmMetaRule.Status status) {
        this.status = status;
    }

    public AlarmMetaRule.Status getCamsStatus() {
        return camsStatus;
    }

    public void setCamsStatus(AlarmMetaRule.Status camsStatus) {
        this.camsStatus = camsStatus;
    }

    public AlarmMetaRule.Status getEncoderStatus() {
        return encoderStatus;
    }

    public void setEncoderStatus(AlarmMetaRule.Status encoderStatus) {
        this.encoderStatus = encoderStatus;
    }
}
