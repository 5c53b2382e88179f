/*
 * Jackson-bound choice: a display label, the value actually used, optional nested parameter
 * descriptions, and an optional enabled flag. Null fields are left out of the JSON.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One choice of a parameter description: its label, its value, and any further parameters the
 * choice brings with it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParamValue {
    private String name;
    private String value;
    /**
     * Null when the choice brings no further parameters, and then omitted from the output.
     */
    private ParamDescription[] nested;
    /**
     * A Boolean rather than a boolean, so an unset flag stays null and is not written.
     */
    private Boolean enabled;

    public ParamValue() {
    }

    /**
     * Uses one string as both label and value: new ParamValue("H264") has name and value "H264".
     */
    public ParamValue(String value) {
        this(value, value);
    }

    public ParamValue(String name, String value) {
        // Delegates with no nested descriptions.
        this(name, value, null);
    }

    public ParamValue(String name, String value, ParamDescription[] nested) {
        this.name = name;
        this.value = value;
        this.nested = nested;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }

    @JsonProperty("nested")
    public ParamDescription[] getNested() {
        return nested;
    }

    @JsonProperty("nested")
    public void setNested(ParamDescription[] nested) {
        this.nested = nested;
    }

    @JsonProperty("enabled")
    public Boolean getEnabled() {
        return enabled;
    }

    @JsonProperty("enabled")
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
