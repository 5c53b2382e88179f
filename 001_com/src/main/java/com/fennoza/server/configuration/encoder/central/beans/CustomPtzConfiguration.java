/*
 * Bean for a custom PTZ protocol: default serial settings, a fixed set of movement commands, and
 * lists of auxiliary, preset and custom commands. The constructor sets its type to CUSTOM_PTZ,
 * which ties it to that type's definition and permission. The validator looks up these fields by
 * the element names in that definition, so a field rename must be matched there.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CustomPtzConfiguration extends EncoderConfiguration<CustomPtzConfiguration> implements Serializable {

    /**
     * The version starts at 1, so a payload that lacks it keeps 1 after deserialization; being a
     * primitive, it is never omitted on output.
     */
    private int customPtzVersion = 1;
    /**
     * defaultBaud is a Long, so an absent value stays null, and the validator accepts that null
     * only if the definition marks the element optional.
     */
    private Long defaultBaud;
    private String defaultSerialType;
    private CustomPtzFixedCommands fixedCommands;

    private List<CustomPtzAuxCommand> auxCommands;

    private List<CustomPtzPreseCommand> presetCommands;

    private List<CustomPtzCustomCommand> customCommands;


    public CustomPtzConfiguration() {
        this.type = EncoderConfigurationType.CUSTOM_PTZ;
    }

    @Override
    public CustomPtzConfiguration copy() {
        // The clone goes through Java serialization, so every nested command class must stay
        // Serializable for copy to work.
        return SerializationUtils.clone(this);
    }

    public Long getDefaultBaud() {
        return defaultBaud;
    }

    public void setDefaultBaud(Long defaultBaud) {
        this.defaultBaud = defaultBaud;
    }

    public CustomPtzFixedCommands getFixedCommands() {
        return fixedCommands;
    }

    public void setFixedCommands(CustomPtzFixedCommands fixedCommands) {
        this.fixedCommands = fixedCommands;
    }

    public List<CustomPtzCustomCommand> getCustomCommands() {
        return customCommands;
    }

    public void setCustomCommands(List<CustomPtzCustomCommand> customCommands) {
        this.customCommands = customCommands;
    }

    public List<CustomPtzPreseCommand> getPresetCommands() {
        return presetCommands;
    }

    public void setPresetCommands(List<CustomPtzPreseCommand> presetCommands) {
        this.presetCommands = presetCommands;
    }

    public List<CustomPtzAuxCommand> getAuxCommands() {
        return auxCommands;
    }

    public void setAuxCommands(List<CustomPtzAuxCommand> auxCommands) {
        this.auxCommands = auxCommands;
    }


    public String getDefaultSerialType() {
        return defaultSerialType;
    }

    public void setDefaultSerialType(String defaultSerialType) {
        this.defaultSerialType = defaultSerialType;
    }

    public int getCustomPtzVersion() {
        return customPtzVersion;
    }

    public void setCustomPtzVersion(int customPtzVersion) {
        this.customPtzVersion = customPtzVersion;
    }
}
