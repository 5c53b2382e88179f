/*
 * Defines a single setting: how many minutes of inactivity log a user out of the web UI, limited
 * by a ValidRange.
 */
package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ValidRange;

public class WebUIUserPolicyDefinition extends ConfigurationDefinition
{
    public static final String WEBUI_TIMEOUT = "webui_timeout";

    public WebUIUserPolicyDefinition()
    {
        ElementDefinition<Long> timeoutMinutes = new ElementDefinition<>();
        timeoutMinutes.setFriendlyName("Server Web UI timeout");
        timeoutMinutes.setDescription("The period of inactive time (in minutes) that will cause the user to be logged out.");
        timeoutMinutes.setType(ConfigurationDataType.NUMBER);
        // 24 * 60L evaluates as a long to 1440 minutes, one day, next to the 5-minute figure and
        // the step argument 1.
        timeoutMinutes.setRange(new ValidRange(5L, 24 * 60L, 1L));

        put(WEBUI_TIMEOUT, timeoutMinutes);
    }
}
