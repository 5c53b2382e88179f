/*
 * Exposes a support-site RSS feed as XML by delegating to an injected SupportSiteRssFeed. A 200
 * response from the feed is returned unchanged, any other status becomes an error carrying that
 * same status, and a ProcessingException raised while fetching becomes a 500.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.server.monitoring.SupportSiteRssFeed;

import javax.ws.rs.GET;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class SupportSiteResource {
    private final SupportSiteRssFeed rssFeed;

    public SupportSiteResource(@Context SupportSiteRssFeed rssFeed) {
        super();

        this.rssFeed = rssFeed;
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    public Response getSupportSiteRssFeed() {
        Response response;
        try {
            // Pass the feed response through unless it is not OK
            if ((response = rssFeed.retrieve()).getStatus() != Response.Status.OK.getStatusCode()) {
                // The feed's own status info is reused, so a 404 from the feed reaches the client
                // as a 404 with the key feed_not_available.
                throw RestErrorException.build(response.getStatusInfo(), "feed_not_available");
            }

            return response;
        } catch (ProcessingException e) {
            // If the feed cannot be retrieved for any reason, return 500
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "feed_not_available");
        }
    }
}
