/*
 * Declares the schema for a required list of alarm-arming exception entries, capped at 100. Each
 * entry holds a single day, a boolean alarm state and an optional description. The constructor
 * builds the list element and registers it under "exceptions". It then attaches a nested anonymous
 * definition that gives the shape of every entry.
 */
package com.fennoza.server.configuration.encoder.central.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;

import java.util.LinkedHashMap;

public class AlarmArmingExceptionListConfigurationDefinition extends ConfigurationDefinition {

    /**
     * Only this key is top-level; DATE, STATE and DESCRIPTION name fields inside each list entry
     * rather than siblings of the list.
     */
    public static final String EXCEPTIONS = "exceptions";
    public static final String DATE  = "date";
    public static final String STATE = "state";
    public static final String DESCRIPTION = "description";


    public AlarmArmingExceptionListConfigurationDefinition() {

        // Create definition for exception list
        ElementDefinition<LinkedHashMap> exceptionsDefinition = new ElementDefinition<>();
        exceptionsDefinition.setFriendlyName("List of exceptions to override any set schedule");
        exceptionsDefinition.setType(ConfigurationDataType.COMPOSITE_LIST);
        exceptionsDefinition.setOptional(false);

        // Limit the number of exception entries
        exceptionsDefinition.setMaxLength(100L);

        put(EXCEPTIONS, exceptionsDefinition);

        // The double-brace block is the instance initializer of an anonymous
        // ConfigurationDefinition subclass. Each put inside it therefore adds to the entry
        // definition, not to the outer one.
        exceptionsDefinition.setElements(new ConfigurationDefinition() {
            {
                // Constraints for date
                ElementDefinition<String> dateDefinition = new ElementDefinition<>();
                dateDefinition.setFriendlyName("Date");
                dateDefinition.setDescription("Single day in YYYY/MM/DD format");
                // The day format comes from the SIMPLE_DATE type rather than from a validation
                // pattern on this element.
                dateDefinition.setType(ConfigurationDataType.SIMPLE_DATE);
                put(DATE, dateDefinition);

                // Constraints for state
                ElementDefinition<Boolean> stateDefinition = new ElementDefinition<>();
                stateDefinition.setFriendlyName("State");
                stateDefinition.setDescription("The state to put the alarms in");
                stateDefinition.setType(ConfigurationDataType.BOOLEAN);
                put(STATE, stateDefinition);

                // Constraints for description
                ElementDefinition<String> descriptionDefinition = new ElementDefinition<>();
                descriptionDefinition.setFriendlyName("Description");
                descriptionDefinition.setDescription("Description of this exception");
                descriptionDefinition.setType(ConfigurationDataType.STRING);
                // Only the description is marked optional; date and state have no setOptional call
                // here. Its limit of 100 applies to text length and is separate from the 100-entry
                // limit on the list.
                descriptionDefinition.setOptional(true);
                descriptionDefinition.setMaxLength(100L);
                put(DESCRIPTION, descriptionDefinition);
            }
        });
    }
}
