/*
 * A JAX-RS response filter that adds an EdgeVis-Features header to authenticated requests. The
 * header holds the feature status from FeaturesService, serialised to JSON by the injected
 * ObjectMapper.
 */
package com.fennoza.server.webservices.rest.filters;

import com.fennoza.server.configuration.FeaturesService;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;

public class FeaturesFilter implements ContainerResponseFilter {

    private FeaturesService service;
    private ObjectMapper objectMapper;

    public FeaturesFilter(@Context FeaturesService service, @Context ObjectMapper objectMapper) {
        this.service = service;
        this.objectMapper = objectMapper;
    }

    @Override
    public void filter(ContainerRequestContext req, ContainerResponseContext res) {

        // A null authentication scheme is treated as an unauthenticated request, and the response
        // gets no features header.
        if(req.getSecurityContext().getAuthenticationScheme() != null) {

            try {
                res.getHeaders().add("EdgeVis-Features", objectMapper.writeValueAsString(service.getFeaturesStatus(false)));
            } catch (Exception ex) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to generate features header.", ex);
            }

        }

    }
}
