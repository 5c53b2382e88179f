/*
 * Immutable record of one change to an alarm rule: the operation run, who asked for it, which rule
 * and targets it touched, and the client and address the request came from. Values are stored
 * exactly as passed, with no defaults for null. Jackson reads them through the getters and writes
 * the address as remote_address. Equality and hash code cover all six fields.
 */
package com.fennoza.server.logging.model.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AlarmRuleChangeMetaData {

    private final String operation;
    private final String requester;
    private final String ruleName;
    /**
     * The caller's collection object is kept as is, and equality uses that collection's own
     * equals, so a List and a Set holding the same names do not compare equal.
     */
    private final Collection<String> targets;
    private final String client;
    private final String remoteAddress;

    public AlarmRuleChangeMetaData( final String operation, final String requester, final String ruleName, final Collection<String> targets, final String client, final String remoteAddress ) {
        this.operation = operation;
        this.requester = requester;
        this.ruleName = ruleName;
        this.targets = targets;
        this.client = client;
        this.remoteAddress = remoteAddress;
    }

    public String getClient() {
        return client;
    }

    @JsonProperty("remote_address")
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getRequester() {
        return requester;
    }

    public String getRuleName() {
        return ruleName;
    }

    public Collection<String> getTargets() {
        return targets;
    }

    public String getOperation() {
        return operation;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // instance.
        if ( o == null || getClass() != o.getClass() ) return false;
        final AlarmRuleChangeMetaData that = (AlarmRuleChangeMetaData) o;
        return new EqualsBuilder()
            .append( operation, that.operation )
            .append( requester, that.requester )
            .append( ruleName, that.ruleName )
            .append( targets, that.targets )
            .append( client, that.client )
            .append( remoteAddress, that.remoteAddress )
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .append( operation )
            .append( requester )
            .append( ruleName )
            .append( targets )
            .append( client )
            .append( remoteAddress )
            .toHashCode();
    }
}
