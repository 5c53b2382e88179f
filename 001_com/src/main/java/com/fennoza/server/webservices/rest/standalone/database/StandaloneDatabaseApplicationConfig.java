/*
 * Registers the standalone database resource and a Jackson object mapper provider with Jersey, so
 * the resource's return values are written as JSON.
 */
package com.fennoza.server.webservices.rest.standalone.database;

import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * {@link ResourceConfig} for standalone server / PostgreSQL database. The {@link StandaloneDatabaseResource} is
 * registered here to handle all requests.
 */
public class StandaloneDatabaseApplicationConfig extends ResourceConfig
{
    /**
     * Initializes this {@link ResourceConfig}.
     */
    public StandaloneDatabaseApplicationConfig()
    {
        register(StandaloneDatabaseResource.class);
        register(JacksonObjectMapperProvider.class);
    }
}
