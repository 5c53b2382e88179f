/*
 * Declares three speed levels, slow, medium and fast, each holding its own start/stop hex command
 * pair. A movement such as pan left therefore needs six commands in all. The caller passes its own
 * friendly name, which becomes the prefix of each level's label.
 */
package com.fennoza.server.configuration.encoder.central.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;

import java.util.LinkedHashMap;

class ThreeSpeedPTZConfigurationDefinition extends ConfigurationDefinition {

    // Defines a speed control command

    private static final String SLOW = "slow";
    private static final String MEDIUM = "medium";
    private static final String FAST = "fast";

    /**
     * friendlyName affects only display text. With "Pan left" the labels become "Pan left at slow
     * speed", "Pan left at medium speed" and "Pan left at fast speed"; a null argument would
     * produce "null at slow speed".
     */
    ThreeSpeedPTZConfigurationDefinition(String friendlyName) {



        // Constraints for slow
        ElementDefinition<LinkedHashMap> slowDefinition = new ElementDefinition<>();
        slowDefinition.setFriendlyName(friendlyName + " at slow speed");
        slowDefinition.setType(ConfigurationDataType.COMPOSITE);
        // Each speed level gets its own new ContinuousPTZConfigurationDefinition instance.
        slowDefinition.setElements(new ContinuousPTZConfigurationDefinition());
        put(SLOW, slowDefinition);


        // Constraints for medium
        ElementDefinition<LinkedHashMap> mediumDefinition = new ElementDefinition<>();
        mediumDefinition.setFriendlyName(friendlyName + " at medium speed");
        mediumDefinition.setType(ConfigurationDataType.COMPOSITE);
        mediumDefinition.setElements(new ContinuousPTZConfigurationDefinition());
        put(MEDIUM, mediumDefinition);

        // Constraints for fast
        ElementDefinition<LinkedHashMap> fastDefinition = new ElementDefinition<>();
        fastDefinition.setFriendlyName(friendlyName + " at fast speed");
        fastDefinition.setType(ConfigurationDataType.COMPOSITE);
        fastDefinition.setElements(new ContinuousPTZConfigurationDefinition());
        put(FAST, fastDefinition);
    }

}
