/*
 * Declares two string settings for arming an encoder alarm rule: the schedule to use and the
 * exceptions to it, each described as a UUID reference. Neither has a range or list of valid
 * values, so the definitions put no limit on the string.
 */
package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;

public class EncoderAlarmArmingPolicyDefinition extends ConfigurationDefinition {

    /** The UUID referencing the schedule to use. */
    public static final String SCHEDULE = "SCHEDULE";
    /**
     * Both keys in this class are upper case, unlike the lower-case keys of the other policy
     * definitions, so stored policies must match this exact case.
     */
    public static final String EXCEPTIONS = "EXCEPTIONS";

    public EncoderAlarmArmingPolicyDefinition() {
        // Alarm rule arming schedule
        ElementDefinition<String> schedule = new ElementDefinition<>();
        schedule.setFriendlyName("Schedule");
        schedule.setDescription("UUID referencing the schedule to use.");
        schedule.setType(ConfigurationDataType.STRING);
        put(SCHEDULE, schedule);

        // Alarm rule arming schedule exceptions
        ElementDefinition<String> scheduleExceptions = new ElementDefinition<>();
        scheduleExceptions.setFriendlyName("Exceptions");
        scheduleExceptions.setDescription("UUID referencing the exceptions to use.");
        scheduleExceptions.setType(ConfigurationDataType.STRING);
        put(EXCEPTIONS, scheduleExceptions);
    }
}
