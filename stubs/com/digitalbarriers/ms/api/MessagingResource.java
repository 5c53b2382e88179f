// Part of the stand-in for the Messaging Server library: the HTTP surface of /ms/* that the host
// server (com.fennoza.server.cams.CamsRestClient) and the CAMS stand-in call.
package com.digitalbarriers.ms.api;

import com.digitalbarriers.ms.api.amazonsns.core.AmazonSNSEndpoint;
import com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSMessage;
import com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSRegistration;
import com.digitalbarriers.ms.api.amazonsns.requests.AmazonSNSUpdateRegistration;
import com.digitalbarriers.ms.api.email.EmailMessage;
import com.digitalbarriers.ms.email.JavaMailEmailProvider;
import com.digitalbarriers.ms.sms.CardboardFishConfig;
import com.digitalbarriers.ms.sms.SmppConfig;
import com.digitalbarriers.ms.webhook.WebhookService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class MessagingResource {

    private static final Logger LOG = LoggerFactory.getLogger("MessagingServer");

    private final MessagingServerApplication app;

    MessagingResource(MessagingServerApplication app) {
        this.app = app;
    }

    @POST
    @Path("email")
    public Response email(EmailMessage message) {
        JavaMailEmailProvider provider = app.mailProvider;
        if (provider == null || !provider.isEnabled()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        try {
            provider.send(message);
            app.registry.meter("ms.email.sent").mark();
            return Response.ok().build();
        } catch (Exception e) {
            LOG.warn("Failed to send email to {}", Arrays.toString(message.getToList()), e);
            return Response.status(Response.Status.BAD_GATEWAY).build();
        }
    }

    /**
     * Stand-in: no SMS gateway is reachable, so the message is logged.
     */
    @POST
    @Path("sms")
    public Response sms(JsonNode message) {
        if (!app.smsEnabled) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        LOG.info("SMS (not sent, no gateway) via {} {}: {}", app.cardboardFishConfig, app.smppConfig, message);
        return Response.ok().build();
    }

    /**
     * Stand-in: Amazon SNS is not reachable, so the push is logged.
     */
    @POST
    @Path("amazonsns")
    public Response push(AmazonSNSMessage message) {
        LOG.info("Push (not sent, no SNS): {}", message);
        return Response.ok().build();
    }

    /**
     * Stand-in: the endpoint is a local name made from the device's OS and token.
     */
    @POST
    @Path("amazonsns/register")
    public AmazonSNSEndpoint register(AmazonSNSRegistration registration) {
        LOG.info("Push registration (local only) for {} device", registration.getOS());
        return new AmazonSNSEndpoint("local-push:" + registration.getOS() + ":" + registration.getDeviceToken());
    }

    @POST
    @Path("amazonsns/update")
    public AmazonSNSEndpoint update(AmazonSNSUpdateRegistration update) {
        LOG.info("Push registration update (local only) of {}", update.getEndpoint());
        return new AmazonSNSEndpoint("local-push:" + update.getOS() + ":" + update.getNewToken());
    }

    @POST
    @Path("webhook")
    public Response webhook(WebhookService.WebhookMessage message) {
        if (!app.webhookService.isEnabled()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        try {
            int status = app.webhookService.post(message);
            return Response.status(status / 100 == 2 ? Response.Status.OK : Response.Status.BAD_GATEWAY).build();
        } catch (Exception e) {
            LOG.warn("Failed to post web hook to {}", message.url, e);
            return Response.status(Response.Status.BAD_GATEWAY).build();
        }
    }

    @PUT
    @Path("config/mail")
    public Response mailConfig(JsonNode c) {
        app.setMailProperties(new JavaMailEmailProvider.Config(c.path("enabled").asBoolean(),
                c.path("authEnabled").asBoolean(), c.path("username").asText(null), c.path("password").asText(null),
                c.path("host").asText(null), c.path("port").asInt(25), c.path("useTls").asBoolean(),
                c.path("from").asText(null)));
        return Response.ok().build();
    }

    @PUT
    @Path("config/sms")
    public Response smsConfig(JsonNode c) {
        JsonNode cf = c.path("cardboardFishConfig");
        JsonNode smpp = c.path("smppConfig");
        app.setCardboardFishConfig(new CardboardFishConfig(cf.path("enabled").asBoolean(), cf.path("from").asText(null),
                cf.path("username").asText(null), cf.path("password").asText(null), cf.path("url").asText(null)));
        app.setSmppConfig(new SmppConfig(smpp.path("enabled").asBoolean(), smpp.path("from").asText(null),
                smpp.path("username").asText(null), smpp.path("password").asText(null), smpp.path("url").asText(null),
                smpp.path("port").asInt()));
        return Response.ok().build();
    }

    @PUT
    @Path("config/webhook")
    public Response webhookConfig(JsonNode c) {
        WebhookService.Config config = new WebhookService.Config();
        config.setEnabled(c.path("enabled").asBoolean());
        app.setWebhookConfig(config);
        return Response.ok().build();
    }
}
