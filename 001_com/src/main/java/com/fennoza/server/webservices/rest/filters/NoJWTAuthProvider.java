/*
 * Registers JWTFilterImpl at priority 1000 on each resource method that has no NoJWTAuth
 * annotation, so methods annotated with NoJWTAuth don't get the session check from this feature.
 */
package com.fennoza.server.webservices.rest.filters;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

/**
 * Prevent JWT authentication checks on certain jersey method resources
 */
@Provider
public class NoJWTAuthProvider implements DynamicFeature {


	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		if(!resourceInfo.getResourceMethod().isAnnotationPresent(NoJWTAuth.class)) {
			context.register(JWTFilterImpl.class, 1000);
		}

	}
}
