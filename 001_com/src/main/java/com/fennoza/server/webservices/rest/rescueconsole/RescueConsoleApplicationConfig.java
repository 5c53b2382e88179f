/*
 * Builds the Jersey application for the Rescue Console: it exposes the given semaphore for
 * injection and registers either the read-only resource or the repair-capable one, plus a Jackson
 * JSON provider.
 */
package com.fennoza.server.webservices.rest.rescueconsole;

import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;

import java.util.concurrent.Semaphore;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;

public class RescueConsoleApplicationConfig extends ResourceConfig {
    public static final String RESCUE_IN_PROGRESS_LOCK = "rescue_in_progress_lock";
    public RescueConsoleApplicationConfig(boolean withRepair, Semaphore rescueInProgressLock) {
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                // The name must match the @Named parameter of the repair method, which is why both
                // use this constant.
                bind(rescueInProgressLock).named(RESCUE_IN_PROGRESS_LOCK).to(Semaphore.class);
            }
        });
        if (withRepair) {
            register(RescueConsoleResourceWithRepair.class);
        } else {
            register(RescueConsoleResource.class);
        }
        register(JacksonObjectMapperProvider.class);
    }
}
