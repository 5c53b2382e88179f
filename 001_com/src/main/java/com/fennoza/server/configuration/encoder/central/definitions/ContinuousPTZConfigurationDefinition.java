/*
 * Declares a pair of required hex-string commands: one to start a continuous camera movement and
 * one to stop it. The PTZ definitions in this package reuse it as the leaf shape for zoom, focus,
 * iris and each speed level.
 */
package com.fennoza.server.configuration.encoder.central.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;

class ContinuousPTZConfigurationDefinition extends ConfigurationDefinition {

    // Defines a start / stop command pair

    private static final String START = "start";
    /**
     * Both keys are private, so code outside this class that reads these values uses the literal
     * strings start and stop.
     */
    private static final String STOP = "stop";

    ContinuousPTZConfigurationDefinition() {

        // Constraints for start
        ElementDefinition<String> startDefinition = new ElementDefinition<>();
        startDefinition.setFriendlyName("Start command");
        startDefinition.setType(ConfigurationDataType.HEX_STRING);
        startDefinition.setOptional(false);
        put(START, startDefinition);


        // Constraints for stop
        ElementDefinition<String> stopDefinition = new ElementDefinition<>();
        stopDefinition.setFriendlyName("Stop command");
        stopDefinition.setType(ConfigurationDataType.HEX_STRING);
        stopDefinition.setOptional(false);
        put(STOP, stopDefinition);

    }
}
