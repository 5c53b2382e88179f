// Stand-in for the maker's shared REST library class com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider:
// the ContextResolver through which Jersey's Jackson provider (servers and clients) gets a mapper that handles
// org.json JSONObject/JSONArray bodies and Java 8 types.
package com.digitalbarriers.utils.rest.providers;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import com.digitalbarriers.utils.rest.factories.JacksonObjectMapperFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

@Provider
public class JacksonObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper mapper = JacksonObjectMapperFactory.newObjectMapper();

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
