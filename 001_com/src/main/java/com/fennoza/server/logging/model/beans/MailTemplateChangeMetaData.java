/*
 * Immutable record of a change to a mail template, identified by the template's UUID and a scope
 * UUID, along with the operation and requester. Client and remote address are read from the
 * servlet request at construction, so the request must be non-null. Blank or missing values become
 * "UNKNOWN". Equality and hash code use java.util.Objects across all six fields.
 */
package com.fennoza.server.logging.model.beans;

import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class MailTemplateChangeMetaData {

    private final String operation;
    private final String requester;
    private final UUID scope;
    private final UUID template;
    private final String client;
    private final String remoteAddress;

    public MailTemplateChangeMetaData( final String operation, final String requester, final UUID scope, final UUID template, final HttpServletRequest request ) {
        this.operation = operation;
        this.requester = requester;
        this.scope = scope;
        this.template = template;
        // isNotBlank treats null, "" and whitespace-only alike, so any of them gives "UNKNOWN".
        // The header is read once for the check and once more for the value.
        this.client = StringUtils.isNotBlank( request.getHeader( "User-Agent" ) ) ? request.getHeader( "User-Agent" ) : "UNKNOWN";
        this.remoteAddress = StringUtils.isNotBlank( request.getRemoteAddr() ) ? request.getRemoteAddr() : "UNKNOWN";
    }

    public String getOperation() {
        return operation;
    }

    public String getRequester() {
        return requester;
    }

    public UUID getScope() {
        return scope;
    }

    public UUID getTemplate() {
        return template;
    }

    public String getClient() {
        return client;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        final MailTemplateChangeMetaData that = (MailTemplateChangeMetaData) o;
        // Negating an OR of mismatches makes this true only when all six fields are equal under
        // Objects.equals, which treats two nulls as equal.
        return !(
            !Objects.equals( operation, that.operation ) ||
                !Objects.equals( requester, that.requester ) ||
                !Objects.equals( scope, that.scope ) ||
                !Objects.equals( template, that.template ) ||
                !Objects.equals( client, that.client ) ||
                !Objects.equals( remoteAddress, that.remoteAddress )
        );
    }

    @Override
    public int hashCode() {
        return Objects.hash( operation, requester, scope, template, client, remoteAddress );
    }

}
