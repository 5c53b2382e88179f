/*
 * Carries log rotation settings that Jackson reads from and writes to JSON: whether rolling is on,
 * how much history to keep, a file size limit and whether to clean the file at start. Unknown JSON
 * properties are ignored. Jackson builds the object with the no-argument constructor and then
 * calls the setters, so properties missing from the input keep the defaults set there.
 */
package com.fennoza.utils.logger.model.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogRotationConfig {
    boolean rollerEnabled;
    int maxHistory;
    int maxFileSize;
    boolean cleanFileOnStart;

    public LogRotationConfig() {
        this.rollerEnabled = true;
        this.maxHistory = 7;
        this.maxFileSize = 1048576;
        this.cleanFileOnStart = true;
    }

    public LogRotationConfig(boolean rollerEnabled, int maxHistory, int maxFileSize, boolean cleanFileOnStart) {
        this.rollerEnabled = rollerEnabled;
        this.maxHistory = maxHistory;
        this.maxFileSize = maxFileSize;
        this.cleanFileOnStart = cleanFileOnStart;
    }

    public boolean getRollerEnabled() {
        return rollerEnabled;
    }

    public void setRollerEnabled(boolean rollerEnabled) {
        this.rollerEnabled = rollerEnabled;
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public boolean isCleanFileOnStart() {
        return cleanFileOnStart;
    }

    public void setCleanFileOnStart(boolean cleanFileOnStart) {
        this.cleanFileOnStart = cleanFileOnStart;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogRotationConfig that = (LogRotationConfig) o;

        if (rollerEnabled != that.rollerEnabled) return false;
        if (maxHistory != that.maxHistory) return false;
        if (maxFileSize != that.maxFileSize) return false;
        return cleanFileOnStart == that.cleanFileOnStart;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same four fields that equals compares; for the defaults it
        // gives ((1*31+7)*31+1048576)*31+1 = 32542375.
        int result = (rollerEnabled ? 1 : 0);
        result = 31 * result + maxHistory;
        result = 31 * result + maxFileSize;
        result = 31 * result + (cleanFileOnStart ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        try {
            // Serializes through the public getters, so the keys are rollerEnabled, maxHistory,
            // maxFileSize and cleanFileOnStart; a new ObjectMapper is built on every call.
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Falls back to Object's class-name-and-hash form, so toString never throws on a
            // serialization failure.
            return super.toString();
        }
    }
}
