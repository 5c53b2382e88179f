/*
 * Holds the alarm arming exception list as AlarmArmingExceptionItem entries. The constructor sets
 * the type to ALARM_ARMING_EXCEPTION_LIST, which picks the definition the validator applies.
 * Jackson omits null fields on output and ignores unknown properties on input.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AlarmArmingExceptionListConfiguration extends EncoderConfiguration<AlarmArmingExceptionListConfiguration> {

    private List<AlarmArmingExceptionItem> exceptions;

    public AlarmArmingExceptionListConfiguration() {
        this.type = EncoderConfigurationType.ALARM_ARMING_EXCEPTION_LIST;
    }

    public List<AlarmArmingExceptionItem> getExceptions() {
        return exceptions;
    }

    public void setExceptions(List<AlarmArmingExceptionItem> exceptions) {
        this.exceptions = exceptions;
    }

    @Override
    public AlarmArmingExceptionListConfiguration copy() {
        // The copy is deep, made through Java serialization, so every nested item class must stay
        // Serializable or the clone fails at run time.
        return SerializationUtils.clone(this);
    }


}
