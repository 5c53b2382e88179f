/*
 * Holds the rules for one configuration element in a form Jackson can write as JSON: data type,
 * allowed values, length or range limits, units, a validation string with its message, whether it
 * is optional or unique, and a default. Unset fields stay null and are left out of the output. An
 * element can carry a nested ConfigurationDefinition, which, as TogglePTZConfigurationDefinition
 * shows, maps names to more ElementDefinitions, so definitions can form a tree. T is the Java type
 * of the element's values, shared by validValues and the default.
 */
package com.fennoza.server.configuration.policy;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ElementDefinition<T>
{
    private String friendlyName;
    private String description;

    private ConfigurationDataType type;
    private List<ElementValue<T>> validValues;
    private Long maxLength;
    private ValidRange range;
    private String units;
    /**
     * Child element rules keyed by name. Null leaves the element without children and is omitted
     * from the JSON.
     */
    private ConfigurationDefinition elements;

    private PolicyFormat format;

    private String validation;
    private String validationMessage;

    /**
     * Elements are optional unless setOptional(false) is called, as the toggle PTZ definition does
     * for its "on" command.
     */
    private boolean optional = true;
    private boolean unique = false;

    private T aDefault;

    public ElementDefinition()
    {
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public ConfigurationDataType getType()
    {
        return type;
    }

    public void setType(ConfigurationDataType type)
    {
        this.type = type;
    }

    public List<ElementValue<T>> getValidValues()
    {
        return validValues;
    }

    public void setValidValues(List<ElementValue<T>> validValues)
    {
        this.validValues = validValues;
    }

    public Long getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(Long maxLength)
    {
        this.maxLength = maxLength;
    }

    public ValidRange getRange()
    {
        return range;
    }

    public void setRange(ValidRange range)
    {
        this.range = range;
    }

    public String getUnits()
    {
        return units;
    }

    public void setUnits(String units)
    {
        this.units = units;
    }

    public ConfigurationDefinition getElements()
    {
        return elements;
    }

    public void setElements(ConfigurationDefinition elements)
    {
        this.elements = elements;
    }

    public void setValidation(String validation)
    {
        this.validation = validation;
    }

    public String getValidation()
    {
        return validation;
    }

    public void setValidationMessage(String validationMessage)
    {
        this.validationMessage = validationMessage;
    }

    public String getValidationMessage()
    {
        return validationMessage;
    }

    public PolicyFormat getFormat()
    {
        return format;
    }

    public void setFormat(PolicyFormat format)
    {
        this.format = format;
    }

    /**
     * NON_DEFAULT drops this property when it holds false, the boolean default, so only
     * "optional": true is written. defaultValue records that a missing key stands for false.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty(defaultValue = "false")
    public boolean isOptional()
    {
        return optional;
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }

    public void setDefault(T aDefault)
    {
        this.aDefault = aDefault;
    }

    /**
     * Exposed under the JSON name "default", which cannot be used as a Java identifier because it
     * is a keyword.
     */
    @JsonProperty("default")
    public T getDefault()
    {
        return aDefault;
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty(defaultValue = "false")
    public boolean isUnique()
    {
        return unique;
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }
}
