/*
 * Registers PermissionsCheckFilter at priority 3000 when the resource method or its resource class
 * carries PermissionsCheck, so those endpoints answer the permissions_check header.
 */
package com.fennoza.server.webservices.rest.filters;

import java.lang.reflect.Method;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

/**
 * Provides chainable filter if the annotation is present
 */
public class PermissionsCheckProvider implements DynamicFeature {

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        Method resourceMethod = resourceInfo.getResourceMethod();

        if (resourceMethod.isAnnotationPresent(PermissionsCheck.class) || resourceInfo.getResourceClass().isAnnotationPresent(PermissionsCheck.class)) {
            context.register(PermissionsCheckFilter.class,  3000);
        }

    }

}
