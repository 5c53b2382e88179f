// Part of the stand-in for the CAMS library: posts CAMS's email, SMS and web hook requests to the
// Messaging Server (/ms), with the system JWT in the Current-JWT cookie, one at a time off the
// caller's thread.
package com.digitalbarriers.cams.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingClient {

    private static final Logger LOG = LoggerFactory.getLogger("CAMS");

    private final String urlPrefix;
    private final String jwt;
    private final ObjectMapper mapper = new ObjectMapper().registerModules(new JsonOrgModule(), new Jdk8Module());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cams-messaging");
        t.setDaemon(true);
        return t;
    });

    public MessagingClient(String urlPrefix, String jwt) {
        this.urlPrefix = urlPrefix;
        this.jwt = jwt;
    }

    public void post(String path, Object body) {
        executor.execute(() -> {
            Client client = ClientBuilder.newClient();
            try {
                client.property(ClientProperties.CONNECT_TIMEOUT, 30000);
                client.property(ClientProperties.READ_TIMEOUT, 60000);
                Response response = client.target(urlPrefix).path(path).request(MediaType.APPLICATION_JSON_TYPE)
                        .cookie("Current-JWT", jwt)
                        .post(Entity.entity(mapper.writeValueAsString(body), MediaType.APPLICATION_JSON_TYPE));
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    LOG.warn("Messaging server answered {} to {}", response.getStatus(), path);
                }
                response.close();
            } catch (Exception e) {
                LOG.warn("Failed to send {} to the messaging server", path, e);
            } finally {
                client.close();
            }
        });
    }
}
