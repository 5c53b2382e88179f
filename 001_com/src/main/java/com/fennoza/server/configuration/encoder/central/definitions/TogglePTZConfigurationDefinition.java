/*
 * Describes the expected shape of a toggle PTZ configuration object. It has two hex-string
 * entries, keyed "on" and "off", which are registered into the inherited definition map through
 * put.
 */
package com.fennoza.server.configuration.encoder.central.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;

/**
 * Configuration Requirement of a toggle PTZ command.
 */
class TogglePTZConfigurationDefinition extends ConfigurationDefinition
{
    private static final String ON = "on";
    private static final String OFF = "off";

    /**
     * Create TogglePTZConfigurationDefinition instance to validate toggle object.
     */
    TogglePTZConfigurationDefinition()
    {
        /* on */
        ElementDefinition onElement = new ElementDefinition<>();
        onElement.setFriendlyName("On or toggle command");
        onElement.setType(ConfigurationDataType.HEX_STRING);
        // Only "on" is required. "off" keeps the ElementDefinition default of optional true, so a
        // toggle with a single command need only supply "on".
        onElement.setOptional(false);
        put(ON, onElement);

        /* off */
        ElementDefinition offElement = new ElementDefinition<>();
        offElement.setFriendlyName("Off command");
        offElement.setType(ConfigurationDataType.HEX_STRING);
        put(OFF, offElement);
    }
}
