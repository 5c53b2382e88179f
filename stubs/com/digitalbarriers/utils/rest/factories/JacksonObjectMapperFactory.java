// Stand-in for the maker's shared REST library class com.digitalbarriers.utils.rest.factories.JacksonObjectMapperFactory:
// an HK2 factory serving the ObjectMapper that resources get by @Context injection. The mapper reads and writes
// org.json objects and Java 8 Optional / java.time types.
package com.digitalbarriers.utils.rest.factories;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.glassfish.hk2.api.Factory;

public class JacksonObjectMapperFactory implements Factory<ObjectMapper> {

    private static final ObjectMapper MAPPER = newObjectMapper();

    /**
     * A new mapper with the org.json, JDK 8 and java.time modules registered.
     */
    public static ObjectMapper newObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JsonOrgModule());
        mapper.registerModule(new Jdk8Module());
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }

    @Override
    public ObjectMapper provide() {
        return MAPPER;
    }

    @Override
    public void dispose(ObjectMapper instance) {
    }
}
