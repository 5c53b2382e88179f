// Stand-in for the CAMS library's com.digitalbarriers.cams.web.CamsApplication: the Jersey
// application the host server mounts at /cams/*.
package com.digitalbarriers.cams.web;

import com.digitalbarriers.cams.CamsModule;
import com.digitalbarriers.cams.db.CamsStore;
import com.digitalbarriers.cams.engine.MessagingClient;
import com.digitalbarriers.cams.engine.RuleEngine;
import com.digitalbarriers.cams.util.EdgeVisServerSettings;
import com.digitalbarriers.ms.api.JWTAuthFilter;
import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import java.security.interfaces.RSAPublicKey;
import java.util.function.Supplier;

import org.glassfish.jersey.media.sse.SseFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class CamsApplication extends ResourceConfig {

    private final CamsModule module;

    public CamsApplication(CamsModule module, RSAPublicKey key, MessagingClient messaging,
                           Supplier<EdgeVisServerSettings> settings) {
        this.module = module;
        CamsStore store = new CamsStore(module);
        CamsResource[] resource = new CamsResource[1];
        RuleEngine engine = new RuleEngine(store, settings, messaging,
                (name, notification) -> resource[0].broadcastNotification(name, notification.toString()));
        resource[0] = new CamsResource(store, engine, settings);
        register(new JWTAuthFilter(key));
        register(SseFeature.class);
        register(JacksonJaxbJsonProvider.class);
        register(JacksonObjectMapperProvider.class);
        register(resource[0]);
    }

    public CamsModule getModule() {
        return module;
    }
}
