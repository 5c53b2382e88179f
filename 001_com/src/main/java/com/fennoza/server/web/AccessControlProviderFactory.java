/*
 * An HK2 factory that builds an AccessControlProvider for each request. It applies the injected
 * ACP_BUILDER function to the principal stored on the request context under
 * context_owner_principal. The lookup is deferred in a supplier, so the property is read on each
 * provide call.
 */
package com.fennoza.server.web;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.inject.Named;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

import org.glassfish.hk2.api.Factory;

public class AccessControlProviderFactory implements Factory<AccessControlProvider> {
	private Supplier<AccessControlProvider> provider;

	public AccessControlProviderFactory(@Context @Named("ACP_BUILDER") Function<RBACPrincipal, AccessControlProvider> acpBuilder,
									   @Context ContainerRequestContext cContext) {
		// A missing property passes null to the builder. A value of another type causes a
		// ClassCastException.
		provider = () -> acpBuilder.apply((RBACPrincipal) cContext.getProperty("context_owner_principal"));
	}

	@Override
	public AccessControlProvider provide() {
		return provider.get();
	}

	@Override
	public void dispose(AccessControlProvider instance) {
		// NOP
	}
}
