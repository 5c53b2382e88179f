/*
 * Snapshot of a licence applied to one encoder, reduced at construction to plain values: the
 * edition identifier, the count and a map from extension key to count. The requester defaults to
 * "UNKNOWN" when null. The remote address comes from the optional servlet request and falls back
 * to "UNKNOWN" when there is no request or it reports no address. The operation is always
 * "LICENCE". Jackson writes the count and the extensions as licence_count and licence_extensions.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceExtensionEntry;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude( JsonInclude.Include.NON_EMPTY )
public class EncoderLicenceChangeMetaData {

    private final String encoder;
    private final String requester;
    private final String remoteAddress;
    private final String licence;
    private final int licenceCount;
    private final Map<String, Integer> licenceExtentions;

    public EncoderLicenceChangeMetaData( final String encoder, final String requester, final Licence licenceInfo, final Optional<HttpServletRequest> request ) {
        this.encoder = encoder;
        this.requester = requester != null ? requester : "UNKNOWN";
        // Optional.map gives an empty result when getRemoteAddr returns null, so an absent request
        // and a null address both end at "UNKNOWN". A blank but non-null address is kept.
        this.remoteAddress = request.map( ServletRequest::getRemoteAddr ).orElse( "UNKNOWN" );
        this.licence = licenceInfo.getEdition().getIdentifier();
        this.licenceCount = licenceInfo.getCount();
        // Each entry becomes key to count; for example, entries with key "a" count 2 and key "b"
        // count 5 give {a=2, b=5}. Collectors.toMap throws IllegalStateException if two entries
        // share a key. licenceInfo must be non-null.
        this.licenceExtentions = licenceInfo.getExtensions()
                                            .stream()
                                            .collect( Collectors.toMap( e -> e.getExtension().getKey(), LicenceExtensionEntry::getCount ) );
    }

    public String getOperation() {
        return "LICENCE";
    }

    public String getEncoder() {
        return encoder;
    }

    /**
     * Unlike the other address getters in these beans, this one carries no remote_address rename.
     */
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getRequester() {
        return requester;
    }

    public String getLicence() {
        return licence;
    }

    @JsonProperty( "licence_count" )
    public int getLicenceCount() {
        return licenceCount;
    }

    @JsonProperty( "licence_extensions" )
    public Map<String, Integer> getLicenceExtentions() {
        return licenceExtentions;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof EncoderLicenceChangeMetaData ) ) return false;
        final EncoderLicenceChangeMetaData that = (EncoderLicenceChangeMetaData) o;
        return new EqualsBuilder()
            .append( licenceCount, that.licenceCount )
            .append( encoder, that.encoder )
            .append( requester, that.requester )
            .append( remoteAddress, that.remoteAddress )
            .append( licence, that.licence )
            .append( licenceExtentions, that.licenceExtentions )
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .append( encoder )
            .append( requester )
            .append( remoteAddress )
            .append( licence )
            .append( licenceCount )
            .append( licenceExtentions )
            .toHashCode();
    }
}
