/*
 * Immutable record of an edit to one encoder's settings: the requesting user, client, remote
 * address and the names of the changed settings. The constructor replaces missing identity values
 * with "UNKNOWN", so the client and remote address getters never return null. The operation is
 * always "EDIT_SETTINGS". NON_EMPTY keeps empty strings and an empty settings set out of the JSON.
 */
package com.fennoza.server.logging.model.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetSocketAddress;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude( JsonInclude.Include.NON_EMPTY )
public class EncoderConfigChangeMetaData {

    private final String encoder;
    private final String client;
    private final Set<String> settings;
    private final String requester;
    private final String remoteAddress;

    public EncoderConfigChangeMetaData( final String encoder, final String requester, final String client, final InetSocketAddress address, final Set<String> settings ) {
        this.encoder = encoder;
        // defaultIfBlank turns null, "" and whitespace-only values into "UNKNOWN". The requester
        // below is replaced only when it is null, so an empty requester stays "" and NON_EMPTY
        // then omits it.
        this.client = StringUtils.defaultIfBlank( client, "UNKNOWN" );
        this.requester = requester != null ? requester : "UNKNOWN";
        // getHostString returns the host name or address literal held by the socket address,
        // without doing a reverse lookup.
        this.remoteAddress = address != null ? address.getHostString() : "UNKNOWN";
        this.settings = settings;
    }

    /**
     * Constant operation, not part of equality.
     */
    public String getOperation() {
        return "EDIT_SETTINGS";
    }

    public String getClient() {
        return client;
    }

    public String getEncoder() {
        return encoder;
    }

    @JsonProperty( "remote_address" )
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getRequester() {
        return requester;
    }

    public Set<String> getSettings() {
        return settings;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof EncoderConfigChangeMetaData ) ) return false;
        final EncoderConfigChangeMetaData that = (EncoderConfigChangeMetaData) o;
        return new EqualsBuilder()
            .append( encoder, that.encoder )
            .append( client, that.client )
            .append( settings, that.settings )
            .append( requester, that.requester )
            .append( remoteAddress, that.remoteAddress )
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .append( encoder )
            .append( client )
            .append( settings )
            .append( requester )
            .append( remoteAddress )
            .toHashCode();
    }

}
