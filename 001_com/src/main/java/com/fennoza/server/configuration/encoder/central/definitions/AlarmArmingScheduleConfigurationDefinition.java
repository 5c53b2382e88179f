/*
 * Declares the schema for a required alarm-arming schedule: a list of at most 100 entries. Each
 * entry gives a day, hour and minute plus the boolean state to apply. The constructor registers
 * the list under "schedule" and attaches an anonymous definition describing one entry. The entry's
 * numeric fields are bounded by ranges rather than by valid-value lists.
 */
package com.fennoza.server.configuration.encoder.central.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ValidRange;

import java.util.LinkedHashMap;

public class AlarmArmingScheduleConfigurationDefinition extends ConfigurationDefinition {

    /**
     * Only this key sits at the top level; DAY, HOUR, MINUTE and STATE name fields inside each
     * schedule entry.
     */
    public static final String SCHEDULE = "schedule";
    public static final String DAY = "day";
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";
    public static final String STATE = "state";


    public AlarmArmingScheduleConfigurationDefinition() {

        // Create definition for schedule list
        ElementDefinition<LinkedHashMap> scheduleDefinition = new ElementDefinition<>();
        scheduleDefinition.setFriendlyName("List of schedule entries.");
        scheduleDefinition.setType(ConfigurationDataType.COMPOSITE_LIST);
        scheduleDefinition.setOptional(false);

        // Limit the number of schedule entries
        scheduleDefinition.setMaxLength(100L);

        put(SCHEDULE, scheduleDefinition);

        // The instance initializer of this anonymous subclass calls put on the entry definition
        // itself, so the four keys below form the shape of each list element.
        scheduleDefinition.setElements(new ConfigurationDefinition() {
            {

                // Constraints for day
                ElementDefinition<Long> dayDefinition = new ElementDefinition<>();
                dayDefinition.setFriendlyName("Day");
                dayDefinition.setDescription("Day of week");
                dayDefinition.setType(ConfigurationDataType.NUMBER);
                // Days run from 1 to 7 in steps of 1, so an entry for day 0 or day 8 falls outside
                // the range.
                dayDefinition.setRange(new ValidRange(1L, 7L, 1L));
                put(DAY, dayDefinition);

                // Constraints for hour
                ElementDefinition<Long> hourDefinition = new ElementDefinition<>();
                hourDefinition.setFriendlyName("Hour");
                hourDefinition.setDescription("Hour of day");
                hourDefinition.setType(ConfigurationDataType.NUMBER);
                // With the minute range below, an entry of day 3, hour 18 and minute 30 names
                // 18:30 on day 3. Hour 24 is out of range, so midnight is written as hour 0.
                hourDefinition.setRange(new ValidRange(0L, 23L, 1L));
                put(HOUR, hourDefinition);

                // Constraints for minute
                ElementDefinition<Long> minuteDefinition = new ElementDefinition<>();
                minuteDefinition.setFriendlyName("Minute");
                minuteDefinition.setDescription("Minute of hour");
                minuteDefinition.setType(ConfigurationDataType.NUMBER);
                // Minutes 0 to 59 with step 1 allow any whole minute; 60 is outside the range.
                minuteDefinition.setRange(new ValidRange(0L, 59L, 1L));
                put(MINUTE, minuteDefinition);

                // Constraints for state
                ElementDefinition<Boolean> stateDefinition = new ElementDefinition<>();
                stateDefinition.setFriendlyName("State");
                stateDefinition.setDescription("The state to put the alarms in");
                stateDefinition.setType(ConfigurationDataType.BOOLEAN);
                put(STATE, stateDefinition);
            }
        });
    }
}
