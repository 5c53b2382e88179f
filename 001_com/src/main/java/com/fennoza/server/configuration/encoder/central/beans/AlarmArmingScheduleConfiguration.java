/*
 * Holds an alarm arming schedule as a list of AlarmArmingScheduleItem entries. The constructor
 * sets the type to ALARM_ARMING_SCHEDULE, which selects the definition and the MANAGE_ALARM_RULES
 * permission. Null fields are omitted from JSON output.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AlarmArmingScheduleConfiguration extends EncoderConfiguration<AlarmArmingScheduleConfiguration> {

    private List<AlarmArmingScheduleItem> schedule;

    public AlarmArmingScheduleConfiguration() {
        this.type = EncoderConfigurationType.ALARM_ARMING_SCHEDULE;
    }

    public List<AlarmArmingScheduleItem> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<AlarmArmingScheduleItem> schedule) {
        this.schedule = schedule;
    }


    @Override
    public AlarmArmingScheduleConfiguration copy() {
        // The deep copy goes through Java serialization, so the schedule items must remain
        // Serializable.
        return SerializationUtils.clone(this);
    }

}
