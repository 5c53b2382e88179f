package com.fennoza.server.webservices.rest.filters;

import java.lang.reflect.Method;

import javax.ws.rs.Priorities;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

/**
 * Conditionally chains the filter if the RequiresPermission annotation is present on a particular method
 *
 */
public class RequiresPermissionProvider implements DynamicFeature {
	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		Method resourceMethod = resourceInfo.getResourceMethod();

		if(resourceMethod.isAnnotationPresent(RequiresPermission.class)) {
			// Lower priority values run first for request filters. AUTHORIZATION + 1 places this
			// just after filters registered at AUTHORIZATION. Only method annotations are checked,
			// matching RequiresPermission's METHOD target.
			context.register(RequiresPermissionFilter.class, Priorities.AUTHORIZATION + 1);
		}
	}
}
