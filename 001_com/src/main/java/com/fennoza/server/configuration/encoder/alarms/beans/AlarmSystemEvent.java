/*
 * Mutable bean for one event inside an AlarmEvent list: a type, a CAMS category, free-form string
 * parameters, and the encoder plus numeric alarm id it refers to.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import java.util.Map;

public class AlarmSystemEvent {
    private String type;
    private String camsCategory;
    /**
     * Stored as given by setParams, not copied.
     */
    private Map<String, String> params;

    private String encoder;
    /**
     * Primitive int, so an event that never had it set reports 0 rather than null.
     */
    private int encoderAlarmId;

    public AlarmSystemEvent() { }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCamsCategory() {
        return camsCategory;
    }

    public void setCamsCategory(String camsCategory) {
        this.camsCategory = camsCategory;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getEncoder() {
        return encoder;
    }

    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }

    public int getEncoderAlarmId() {
        return encoderAlarmId;
    }

    public void setEncoderAlarmId(int encoderAlarmId) {
        this.encoderAlarmId = encoderAlarmId;
    }
}
