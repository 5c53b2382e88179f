/*
 * Holds one encoder's recording time window, the encoder's id and name, and the id of the TMS it
 * belongs to, as a plain mutable bean. Jackson maps the first four properties by the names on
 * their accessors. Both cache classes read the id and time fields to key, filter and index
 * entries.
 */
package com.fennoza.server.tms;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Represents a media section on recording or playing on a particular encoder.
 */
public class EncoderMediaInfo {

    /**
     * Both cache classes compare this with recordingEndTime as plain longs. An entry matches a
     * window when it starts at or before the upper bound and ends at or after the lower bound.
     */
    public long recordingStartTime;
    public long recordingEndTime;
    public UUID encoderId;
    public String encoderName;
    public UUID tmsId;

    /**
     * Leaves both ids null, so tmsId and encoderId must be set before the manager builds a key
     * from them.
     */
    public EncoderMediaInfo() {}

    public EncoderMediaInfo(long recordingStartTime, long recordingEndTime, UUID encoderId, String encoderName, UUID tmsId) {
        this.recordingStartTime = recordingStartTime;
        this.recordingEndTime = recordingEndTime;
        this.encoderId = encoderId;
        this.encoderName = encoderName;
        this.tmsId = tmsId;
    }

    @JsonProperty("recordingStartTime")
    public long getRecordingStartTime() {
        return recordingStartTime;
    }

    @JsonProperty("recordingStartTime")
    public void setRecordingStartTime(long recordingStartTime) {
        this.recordingStartTime = recordingStartTime;
    }

    @JsonProperty("recordingEndTime")
    public long getRecordingEndTime() {
        return recordingEndTime;
    }

    @JsonProperty("recordingEndTime")
    public void setRecordingEndTime(long recordingEndTime) {
        this.recordingEndTime = recordingEndTime;
    }

    @JsonProperty("encoderId")
    public UUID getEncoderId() {
        return encoderId;
    }

    @JsonProperty("encoderId")
    public void setEncoderId(UUID encoderId) {
        this.encoderId = encoderId;
    }

    @JsonProperty("encoderName")
    public String getEncoderName() {
        return encoderName;
    }

    @JsonProperty("encoderName")
    public void setEncoderName(String encoderName) {
        this.encoderName = encoderName;
    }

    public UUID getTmsId() {
        return tmsId;
    }

    public void setTmsId(UUID tmsId) {
        this.tmsId = tmsId;
    }
}
