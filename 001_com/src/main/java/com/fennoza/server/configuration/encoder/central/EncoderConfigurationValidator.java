/*
 * Checks an encoder configuration bean against the ConfigurationDefinition carried by its type.
 * validateForType reads the bean's fields by reflection into a name-to-value map, and the
 * recursive validate then walks that map. Null values are rejected unless optional. Composite
 * values are turned into a map, either from an EncoderConfigurationElement or by reflection again,
 * and checked against the nested definition. Composite lists are length-checked, checked for
 * repeated values in unique keys and validated item by item, and plain values go to the inherited
 * four-argument validate; any failure surfaces as IllegalArgumentException.
 */
package com.fennoza.server.configuration.encoder.central;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.ConfigurationValidator;
import com.fennoza.server.configuration.encoder.central.beans.EncoderConfiguration;
import com.fennoza.server.configuration.policy.ElementDefinition;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EncoderConfigurationValidator extends ConfigurationValidator {
    /**
     * The type stored on the bean picks the definition, and the type's constant name labels
     * missing-field errors at the top level.
     */
    public static void validateForType(EncoderConfiguration config) {
        EncoderConfigurationType configurationType = config.getType();
        ConfigurationDefinition configurationDefinition = configurationType.getMetaData();
        Map<String, Object> configMap = extractFields(configurationType.name(), configurationDefinition, config);
        validate(configurationType, configMap, configurationDefinition);
    }

    /**
     * Builds a map keyed by each element name in the definition, reading the field of the same
     * name declared directly on the object's class; a field inherited from a superclass is not
     * found by getDeclaredField and falls into the catch. A missing field is skipped when its
     * element is optional and otherwise fails, naming the key and configType. Fields that exist
     * but hold null are still put into the map, so the null check in validate sees them.
     */
    private static Map<String, Object> extractFields(String configType, ConfigurationDefinition configurationDefinition, Object config) {
        Map<String, Object> configMap = new HashMap<>();
        configurationDefinition.getElements().forEach((key, item) -> {
            try {
                Field declaredField = config.getClass().getDeclaredField(key);
                // The bean fields are private, so they must be made accessible before get can read
                // them.
                declaredField.setAccessible(true);
                configMap.put(key, declaredField.get(config));
            } catch (NoSuchFieldException | IllegalAccessException ex) {

                if(!item.isOptional()) {
                    throw new IllegalArgumentException("The configuration does not contain " + key + " which is part of the definition "+ configType, ex);
                }
            }
        });
        return  configMap;
    }

    /**
     * Each branch looks the key up with getDefinition, so the kind of check is chosen by the
     * definition's declared type rather than by the value's Java class.
     */
    private static void validate(EncoderConfigurationType configurationType, Map<String, Object> configuration, ConfigurationDefinition definition) {
        for (Map.Entry<String, Object> entry : configuration.entrySet()) {
            // A null value never reaches the type-specific checks; for an optional element it is
            // accepted with no further check.
            if (entry.getValue() == null) {
                if(!definition.getDefinition(entry.getKey()).isOptional()) {
                    throw new IllegalArgumentException(entry.getKey() + " - cannot be null");
                }
            }
            else if(definition.getDefinition(entry.getKey()).getType() == ConfigurationDataType.COMPOSITE) {
                ElementDefinition elementDefinition = definition.getDefinition(entry.getKey());
                ConfigurationDefinition subDefinition = elementDefinition.getElements();
                if (subDefinition == null) {
                    throw buildNotFoundError(configurationType.name(), entry.getKey());
                }

                Object value = entry.getValue();
                Map<String, Object> params;
                // A composite may arrive as a wrapper whose value is already a map of child
                // elements, or as a plain bean that must be reflected into such a map.
                if(value instanceof EncoderConfigurationElement) {
                    params = ((Map)((EncoderConfigurationElement) entry.getValue()).getValue());
                } else {
                    params = extractFields(entry.getKey(), subDefinition, value);
                }

                validate(configurationType, params, subDefinition);
            }
            else if(definition.getDefinition(entry.getKey()).getType() == ConfigurationDataType.COMPOSITE_LIST) {
                ElementDefinition elementDefinition = definition.getDefinition(entry.getKey());
                ConfigurationDefinition subDefinition = elementDefinition.getElements();
                if (subDefinition == null) {
                    throw buildNotFoundError(configurationType.name(), entry.getKey());
                }
                List configurations = (List)entry.getValue();
                // A null maxLength means no limit. With maxLength 3, a list of 3 items passes and
                // a list of 4 fails; the value is known to be non-null here because nulls were
                // handled above.
                if(elementDefinition.getMaxLength() != null && elementDefinition.getMaxLength() < configurations.size()) {
                    throw new IllegalArgumentException(entry.getKey() + " - List is too long, must be less than " + elementDefinition.getMaxLength() + " elements.");
                }
                else {
                    // One set for each child element marked unique collects the values seen across
                    // all items of this one list, so uniqueness holds within the list only. For
                    // example, items whose unique key holds 5, 7 and 5 fail on the third item.
                    Map<String,Set<Object>> uniqueValues = new HashMap<>();
                    subDefinition.getElements().forEach((key, item) -> {
                        if(item.isUnique()) {
                            uniqueValues.put(key, new HashSet<>());
                        }
                    });
                    for (Object configuration1 : configurations) {
                        if(configuration1 instanceof EncoderConfigurationElement) {
                            // In wrapper form each child value is itself an
                            // EncoderConfigurationElement, so its inner value is what gets
                            // compared, and an absent or null child is not counted.
                            Map<String, Object> map = (Map<String, Object>)((EncoderConfigurationElement) configuration1).getValue();
                            uniqueValues.forEach((key, items) -> {
                                EncoderConfigurationElement element = (EncoderConfigurationElement) map.get(key);
                                if(element != null && element.getValue() != null) {
                                    if(items.contains(element.getValue())) {
                                        throw new IllegalArgumentException(key + " - Must be unique, has duplicate value: " + element.getValue().toString());
                                    }
                                    items.add(element.getValue());
                                }
                            });
                            // Uniqueness for an item is checked before the item's own validation,
                            // so a repeated value is reported even when the item has other errors.
                            validate(configurationType, map, subDefinition);
                        } else {
                            Map<String,Object> object = extractFields(entry.getKey(), subDefinition, configuration1);
                            uniqueValues.forEach((key, items)->{
                                Object value1 = object.get(key);
                                // This return only leaves the lambda for the current key; the
                                // remaining unique keys and the item's validation still run.
                                if(value1 == null) {
                                    return;
                                }

                                // Repeats are judged by equals and hashCode, so for example Long 5
                                // and Integer 5 count as different values.
                                if(items.contains(value1)) {
                                    throw new IllegalArgumentException(key + " - Must be unique, has duplicate value: " + value1.toString());
                                }
                                items.add(value1);
                            });
                            validate(configurationType, object, subDefinition);
                        }
                    }
                }
            }
            else if(entry.getValue() instanceof EncoderConfigurationElement) {
                // A scalar wrapped in an element is unwrapped first; both paths pass the element's
                // declared type, the key, the value and the definition to the inherited check.
                validate(definition.getDefinition(entry.getKey()).getType(),entry.getKey(), ((EncoderConfigurationElement) entry.getValue()).getValue(), definition);
            }
            else {
                validate(definition.getDefinition(entry.getKey()).getType(), entry.getKey(), entry.getValue(), definition);
            }
        }
    }
}
