/*
 * Holds a list of alarms that Jackson reads and writes under the key alarms; both the getter and
 * setActions carry that key, so deserialization fills the list through setActions.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EnvironmentalAlarms {

    private List<Alarm> m_environmental_alarms;

    /**
     * This package-private no-argument constructor leaves the list null until setActions is
     * called.
     */
    EnvironmentalAlarms(){
    }

    public EnvironmentalAlarms(List<Alarm> environmental_alarms){
        m_environmental_alarms = environmental_alarms;
    }

    @JsonProperty("alarms")
    public List<Alarm> getEnvironmentalAlarms() {
        return m_environmental_alarms;
    }

    @JsonProperty("alarms")
    public void setActions(List<Alarm> environmental_alarms) {
        m_environmental_alarms = environmental_alarms;
    }
}
