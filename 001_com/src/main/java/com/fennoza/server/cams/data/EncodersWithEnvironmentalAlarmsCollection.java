/*
 * Wraps a list of encoder entries so that Jackson writes it under the key encoders, a name taken
 * from the getter annotation rather than from the field.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"encoders"})
public class EncodersWithEnvironmentalAlarmsCollection
{
    private List<EncodersWithEnvironmentalAlarms> encodersWithEnvironmentalAlarmsCollection;

    @JsonProperty("encoders")
    public List<EncodersWithEnvironmentalAlarms> getEncodersWithEnvironmentalAlarmsCollection() {
        return encodersWithEnvironmentalAlarmsCollection;
    }

    // The list is stored and returned by reference with no copy, so changes the caller makes to it
    // later show up in the output.
    public void setEncodersWithEnvironmentalAlarmsCollection(List<EncodersWithEnvironmentalAlarms> encodersWithEnvironmentalAlarms) {
        encodersWithEnvironmentalAlarmsCollection = encodersWithEnvironmentalAlarms;
    }
}
