/*
 * Reads four values out of an optional servlet request once, in the constructor, and keeps them as
 * immutable strings, so the record does not hold the request itself.
 */
package com.fennoza.server.logging.model.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * The REST request behind an audit record: method, path, client (User-Agent) and remote address.
 * Parts that cannot be read are logged as UNKNOWN.
 */
public class RestAPIRequestMetaData {
    private final String method;
    private final String path;
    private final String client;
    private final String remoteAddress;

    public RestAPIRequestMetaData( final Optional<HttpServletRequest> request ) {
        // Each value goes through the same chain: an empty Optional, a null result or a blank
        // string (for example, a User-Agent of only spaces) all become UNKNOWN, so no field is
        // ever null or blank.
        this.method = request.map( HttpServletRequest::getMethod ).filter( StringUtils::isNotBlank ).orElse( "UNKNOWN" );
        // getRequestURI gives the path without the query string, so query parameters are not
        // recorded.
        this.path = request.map( HttpServletRequest::getRequestURI ).filter( StringUtils::isNotBlank ).orElse( "UNKNOWN" );
        this.client = request.map( req -> req.getHeader( "User-Agent" ) ).filter( StringUtils::isNotBlank ).orElse( "UNKNOWN" );
        // getRemoteAddr returns the address of the immediate peer, so behind a proxy it is the
        // proxy's address.
        this.remoteAddress = request.map( ServletRequest::getRemoteAddr ).filter( StringUtils::isNotBlank ).orElse( "UNKNOWN" );
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getClient() {
        return client;
    }

    @JsonProperty( "remote_address" )
    public String getRemoteAddress() {
        return remoteAddress;
    }
}
