package com.fennoza.server.webservices.rest.rescueconsole;

import com.fennoza.server.NetworkUtils;
import com.fennoza.server.configuration.Configuration;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * A simple Jersey endpoint that provides a REST interface for discovering the reason for the
 * Rescue Console being in use and the IP addresses that are available to the user for repairing
 * the appliance.
 */
@Path("/")
public class RescueConsoleResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("reason")
    public RescueReason getReason() {
        final RescueReason reason = new RescueReason();
        reason.setConfiguredInternalIp(Configuration.getProperty("internal_ip"));
        reason.setAvailableIps(NetworkUtils.ips());
        // This is only a membership test on the interface list. Unlike the poller, it does not
        // treat a local-host address as valid, so the two checks can disagree.
        reason.setInternalIipValid(reason.getAvailableIps().contains(reason.getConfiguredInternalIp()));
        return reason;
    }
}
