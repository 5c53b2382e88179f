package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.PolicyFormat;
import com.fennoza.server.configuration.policy.ValidRange;

/**
 * Provides definitions for the encoder deep sleep policy: poll time, overdue threshold and wake
 * time after a notification.
 */
public class EncoderDeepSleepPolicyDefinition extends ConfigurationDefinition {

    /** How long the encoder should sleep between checks with the server */
    public static final String DEEP_SLEEP_POLL_TIME = "deep_sleep_poll_time";

    /** How long to wait before notifying when an encoder hasn't checked in on time */
    public static final String DEEP_SLEEP_OVERDUE_THRESHOLD = "deep_sleep_overdue_threshold";

    /** Default time the encoder stays awake after an alarm rule with notifications attached is triggered. */
    public static final String DELAY_SLEEP_ON_NOTIFY = "delay_sleep_on_notify";

    public EncoderDeepSleepPolicyDefinition() {
        // How long the encoder should sleep between checks with the server
        ElementDefinition<Long> deepSleepPollTime = new ElementDefinition<>();
        deepSleepPollTime.setFriendlyName("Nap time");
        deepSleepPollTime.setDescription("The time an encoder will sleep between checks with the server.");
        deepSleepPollTime.setType(ConfigurationDataType.NUMBER);
        // 5 * 60 = 300 up to 24 * 60 * 60 = 86400 in steps of 60. Counted in seconds, that is five
        // minutes to one day in whole minutes, shown as hours and minutes.
        deepSleepPollTime.setRange(new ValidRange(5L * 60L, 24L * 60L * 60L, 60L));
        deepSleepPollTime.setFormat(PolicyFormat.DATE_HOURS_MINS);
        put(DEEP_SLEEP_POLL_TIME, deepSleepPollTime);

        // How long to wait before notifying when an encoder hasn't checked in on time
        ElementDefinition<Long> deppSleepOverdueThreshold = new ElementDefinition<>();
        deppSleepOverdueThreshold.setFriendlyName("Check-in overdue threshold");
        deppSleepOverdueThreshold.setDescription("The time the server will wait before notifying that the encoder has missed a check-in.");
        deppSleepOverdueThreshold.setType(ConfigurationDataType.NUMBER);
        // 60 up to 60 * 60 = 3600 in steps of 60: one minute to one hour in whole minutes, shown
        // as minutes and seconds.
        deppSleepOverdueThreshold.setRange(new ValidRange(1L * 60L, 60L * 60L, 60L));
        deppSleepOverdueThreshold.setFormat(PolicyFormat.DATE_MINS_SECS);
        put(DEEP_SLEEP_OVERDUE_THRESHOLD, deppSleepOverdueThreshold);

        // The time the encoder stays awake after a notifying alarm rule is triggered.
        ElementDefinition<Long> delaySleepOnNotify = new ElementDefinition<>();
        delaySleepOnNotify.setFriendlyName("Default wakeup time after notification");
        delaySleepOnNotify.setDescription("Default time that the encoder will stay awake after an alarm rule with one or more " +
                "notifications attached is triggered.");
        delaySleepOnNotify.setType(ConfigurationDataType.NUMBER);
        // 0 up to 3600 in steps of 1, so 0 is allowed here, unlike the poll time whose lower bound
        // is 300.
        delaySleepOnNotify.setRange(new ValidRange(0L, 60L * 60L, 1L));
        delaySleepOnNotify.setFormat(PolicyFormat.DATE_HOURS_MINS);
        put(DELAY_SLEEP_ON_NOTIFY, delaySleepOnNotify);
    }
}
