/*
 * A bean carrying one encoder name, which Jackson serializes from the annotated getter as the
 * encoderName property once the caller has set it.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"encoderName", "environmentalAlarms"})
public class EncodersWithEnvironmentalAlarms
{
    private String encoderName;

    @JsonProperty
    public String getEncoderName() {
        return encoderName;
    }

    public void setEncoderName(String encoderName) {
        this.encoderName = encoderName;
    }
}
