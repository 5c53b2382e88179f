/*
 * Holds a pending firmware version and when it is scheduled, both as strings.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * ignoreUnknown lets Jackson read JSON with extra properties without failing; NON_EMPTY leaves out
 * null or empty strings when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PendingFirmware {

    private String version;
    private String scheduled;

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getScheduled() {
        return scheduled;
    }
    public void setScheduled(String scheduled) {
        this.scheduled = scheduled;
    }

}
