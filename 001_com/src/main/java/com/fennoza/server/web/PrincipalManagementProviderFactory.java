/*
 * An HK2 factory that builds a PrincipalManagementProvider for each request. It applies the
 * injected PMP_BUILDER function to the principal found under context_owner_principal. Because the
 * supplier defers the lookup, the property is read on every provide call rather than at
 * construction.
 */
package com.fennoza.server.web;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.inject.Named;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

import org.glassfish.hk2.api.Factory;

public class PrincipalManagementProviderFactory implements Factory<PrincipalManagementProvider> {
	private Supplier<PrincipalManagementProvider> provider;

	public PrincipalManagementProviderFactory(@Context @Named("PMP_BUILDER") Function<RBACPrincipal, PrincipalManagementProvider> pmpBuilder,
											  @Context ContainerRequestContext cContext) {
		// A missing property passes null to the builder. A value of another type causes a
		// ClassCastException.
		provider = () -> pmpBuilder.apply((RBACPrincipal) cContext.getProperty("context_owner_principal"));
	}

	@Override
	public PrincipalManagementProvider provide() {
		return provider.get();
	}

	@Override
	public void dispose(PrincipalManagementProvider instance) {
		// NOP
	}
}
