/*
 * Immutable description of a request made against an alarm rule, holding the operation, the rule
 * and the remote address. NON_NULL leaves out any of these that are null, while the fixed type tag
 * from getType is always written.
 */
package com.fennoza.server.logging.model.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude( JsonInclude.Include.NON_NULL )
public class AlarmRuleRequestMetaData {

    private final String operation;
    private final String rule;
    private final String remoteAddress;

    public AlarmRuleRequestMetaData( final String operation, final String rule, final String remoteAddress ) {
        this.operation = operation;
        this.rule = rule;
        this.remoteAddress = remoteAddress;
    }

    public String getOperation() {
        return operation;
    }

    @JsonProperty("remote_address")
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getRule() {
        return rule;
    }

    /**
     * Constant tag, written to JSON as "type". It is left out of equals and hashCode because it is
     * the same for every instance.
     */
    public String getType() {
        return "ALARM-RULE";
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        final AlarmRuleRequestMetaData that = (AlarmRuleRequestMetaData) o;
        // Compares only the three constructor values, so two requests with the same operation on
        // the same rule from the same address are equal.
        return new EqualsBuilder()
            .append( operation, that.operation )
            .append( rule, that.rule )
            .append( remoteAddress, that.remoteAddress )
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .append( operation )
            .append( rule )
            .append( remoteAddress )
            .toHashCode();
    }

}
