/*
 * Jersey resource configuration for the wizard REST application. It registers the exception
 * mapper, the server configuration resource and the Jackson mapper provider. It also binds the
 * given Jetty server and RBAC converter so registered components can have them injected.
 */
package com.fennoza.server.webservices.rest.wizard;

import com.digitalbarriers.utils.rest.ThrowableExceptionMapper;
import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;
import com.fennoza.server.RBACConverter;

import org.eclipse.jetty.server.Server;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;

public class WizardApplicationConfig extends ResourceConfig {
    public WizardApplicationConfig(Server server, RBACConverter converter) {

        register(ThrowableExceptionMapper.class);
        register(ServerConfigurationResource.class);
        register(JacksonObjectMapperProvider.class);

        // bind server and converter for injection
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(server).to(Server.class);
                bind(converter).to(RBACConverter.class);
            }
        });
    }
}
