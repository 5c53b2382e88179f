/*
 * Checks a policy's elements against its type's definition, recursing into composite elements.
 * Each supplied key must be defined at its level, a non-composite element's type must match the
 * definition, and its value must be non-null before the inherited value check runs. Only supplied
 * keys are visited, so a defined key that is absent passes. Unknown keys, missing nested
 * definitions and type mismatches all throw buildNotFoundError.
 */
package com.fennoza.server.configuration.policy;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.ConfigurationValidator;

import java.util.Map;

public class PolicyValidator extends ConfigurationValidator {
    public static void validateForType(Policy policy) {
        PolicyType policyType = policy.getType();
        Map<String, PolicyElement> elements = policy.getElements();
        validate(policyType, elements, policyType.getMetaData());
    }
    
    private static void validate(PolicyType policyType, Map<String, PolicyElement> elements, ConfigurationDefinition metaData) {
        for (Map.Entry<String, PolicyElement> entry : elements.entrySet()) {
            if (!metaData.containsKey(entry.getKey())) {
                throw buildNotFoundError(policyType.name(), entry.getKey());
            }
    
            PolicyElement element = entry.getValue();
            // A composite is validated against its own nested definition, so nested keys are
            // checked at their own level.
            if (element.getType() == ConfigurationDataType.COMPOSITE) {
                ElementDefinition elementDefinition = metaData.getDefinition(entry.getKey());
                if (elementDefinition == null) {
                    throw buildNotFoundError(policyType.name(), entry.getKey());
                }
    
                ConfigurationDefinition cfgMetaData = elementDefinition.getElements();
                if (cfgMetaData == null) {
                    throw buildNotFoundError(policyType.name(), entry.getKey());
                }
    
                Map<String, PolicyElement> suppliedElements = (Map<String, PolicyElement>) element.getValue();
                validate(policyType, suppliedElements, cfgMetaData);
            } else {
                ElementDefinition elementDefinition = metaData.getDefinition(entry.getKey());
                // A declared type that differs from the definition is reported with the same
                // not-found error as an unknown key.
                if (elementDefinition == null || elementDefinition.getType() != element.getType()) {
                    throw buildNotFoundError(policyType.name(), entry.getKey());
                }

                Object elementValue = entry.getValue().getValue();

                if(elementValue == null) {
                    throw new IllegalArgumentException(entry.getKey() + " - cannot be null");
                }

                // The value check itself is delegated to the inherited ConfigurationValidator with
                // the current level's definition.
                validate(element.getType(), entry.getKey(), elementValue, metaData);
            }
        }
    }
}
