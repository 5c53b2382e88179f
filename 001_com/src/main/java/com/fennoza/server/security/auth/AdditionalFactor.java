/*
 * Jackson bean read from and written to JSON. The no-argument constructor and the setters let it
 * be deserialised, and unknown fields are ignored. NON_NULL drops every field left null, so a
 * reply that sets only error carries just that field. The list and map are stored as given, not
 * copied.
 */
package com.fennoza.server.security.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * The additional_factor entry of a SCRAM MFA login, as JSON: the factor type (e.g. TOTP), the
 * types the server supports, the factor's data (codes, enrolment details) and an error code.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalFactor {
    private String type;
    private List<String> supported;
    private Map<String, Object> data;
    private String error;

    /**
     * Needed by Jackson to create the bean before it calls the setters.
     */
    public AdditionalFactor() {
    }

    public AdditionalFactor(String type, List<String> supported, Map<String, Object> data, String error) {
        this.type = type;
        this.supported = supported;
        this.data = data;
        this.error = error;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getSupported() {
        return supported;
    }

    public void setSupported(List<String> supported) {
        this.supported = supported;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
