/*
 * Adds a User-Agent header to every outgoing client request, built from a fixed prefix followed by
 * the version that VersionInfo reports.
 */
package com.fennoza.server.webservices.rest.util;

import com.fennoza.server.configuration.VersionInfo;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.Provider;

@Provider
public class UserAgentFilter implements ClientRequestFilter {

    @Override
    public void filter(ClientRequestContext requestContext) {

        // add appends to the header's value list, so any User-Agent already set stays alongside
        // this one.
        requestContext.getHeaders().add("User-Agent", new StringBuilder("EdgeVis Server ").append(VersionInfo.getVersion()).toString());

    }
}
