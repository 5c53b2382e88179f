// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.resource.ConfigDbApplication:
// the Jersey application of the ConfigDb document store (DocumentResource behind a bearer-token check).
package com.digitalbarriers.configdb.resource;

import java.security.interfaces.RSAPublicKey;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.configdb.ConfigDbModule;
import com.digitalbarriers.utils.rest.ThrowableExceptionMapper;

import org.glassfish.jersey.server.ResourceConfig;

public class ConfigDbApplication extends ResourceConfig {

    private final ConfigDbModule module;

    public ConfigDbApplication(ConfigDbModule module, RSAPublicKey jwtKey, MetricRegistry registry) {
        this.module = module;
        register(new BearerTokenFilter(jwtKey));
        register(new DocumentResource(module, registry));
        register(ThrowableExceptionMapper.class);
    }

    public ConfigDbModule getModule() {
        return module;
    }
}
