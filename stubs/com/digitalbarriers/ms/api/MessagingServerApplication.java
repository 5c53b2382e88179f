// Stand-in for the Messaging Server library's com.digitalbarriers.ms.api.MessagingServerApplication:
// the Jersey application the host server mounts at /ms/*. Mail goes out through JavaMail and web
// hooks are posted; SMS gateways and Amazon SNS push can't be reached from here, so those requests
// are accepted and logged.
package com.digitalbarriers.ms.api;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.ms.email.JavaMailEmailProvider;
import com.digitalbarriers.ms.sms.CardboardFishConfig;
import com.digitalbarriers.ms.sms.SmppConfig;
import com.digitalbarriers.ms.webhook.WebhookService;
import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.fennoza.utils.data.objectstore.ObjectStore;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.glassfish.jersey.server.ResourceConfig;

public class MessagingServerApplication extends ResourceConfig {

    final MetricRegistry registry;
    final ObjectStore objectStore;
    final WebhookService webhookService = new WebhookService();
    volatile JavaMailEmailProvider mailProvider;
    volatile CardboardFishConfig cardboardFishConfig;
    volatile SmppConfig smppConfig;
    volatile boolean smsEnabled;

    public MessagingServerApplication(MetricRegistry registry, ObjectStore objectStore) {
        this.registry = registry;
        this.objectStore = objectStore;
        this.smsEnabled = Boolean.getBoolean("ms.cardboardfish.enabled");
        if (Boolean.getBoolean("ms.authorization.enabled")) {
            register(new JWTAuthFilter(publicKey(System.getProperty("ms.authorization.public_key"))));
        }
        register(JacksonJaxbJsonProvider.class);
        register(JacksonObjectMapperProvider.class);
        register(new MessagingResource(this));
    }

    /**
     * The key is given as "modulus|exponent", both in decimal.
     */
    private static PublicKey publicKey(String modulusAndExponent) {
        String[] parts = modulusAndExponent.split("\\|");
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(parts[0]), new BigInteger(parts[1])));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad ms.authorization.public_key", e);
        }
    }

    public void setMailProperties(JavaMailEmailProvider.Config config) {
        mailProvider = new JavaMailEmailProvider(config, objectStore);
    }

    public void setCardboardFishConfig(CardboardFishConfig config) {
        cardboardFishConfig = config;
        smsEnabled = config.isEnabled() || (smppConfig != null && smppConfig.isEnabled());
    }

    public void setSmppConfig(SmppConfig config) {
        smppConfig = config;
        smsEnabled = config.isEnabled() || (cardboardFishConfig != null && cardboardFishConfig.isEnabled());
    }

    public void setWebhookConfig(WebhookService.Config config) {
        webhookService.setConfig(config);
    }
}
