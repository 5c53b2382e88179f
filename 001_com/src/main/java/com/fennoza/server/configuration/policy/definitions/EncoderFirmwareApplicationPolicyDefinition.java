/*
 * Declares one encoder setting, a list of time ranges within a week counted in minutes, during
 * which firmware may be applied automatically.
 */
package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ValidRange;

import java.util.concurrent.TimeUnit;

public class EncoderFirmwareApplicationPolicyDefinition extends ConfigurationDefinition {

    public static final String TIMERANGES = "timeranges";

    public EncoderFirmwareApplicationPolicyDefinition() {
        // Time ranges within a week, in minutes, in which firmware can be automatically applied
        ElementDefinition<Long> times = new ElementDefinition<>();
        times.setFriendlyName("Times");
        times.setDescription("Times firmware can be automatically applied");

        times.setType(ConfigurationDataType.TIMERANGE_LIST);
        // The upper bound is TimeUnit.DAYS.toMinutes(7) = 7 × 1440 = 10080, the number of minutes
        // in a full week.
        times.setRange(new ValidRange(0L, TimeUnit.DAYS.toMinutes(7), 1L));
        put(TIMERANGES, times);
    }
}
