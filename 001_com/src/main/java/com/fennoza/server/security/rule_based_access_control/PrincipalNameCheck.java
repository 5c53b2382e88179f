/*
 * Matches a principal by name: a serializable predicate that is true only when the principal's
 * name equals the given string.
 */
package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.io.Serializable;
import java.util.function.BiPredicate;

public class PrincipalNameCheck implements Serializable, BiPredicate<String, RBACPrincipal>
{
	@Override
	public boolean test( String name, RBACPrincipal rbac_principal )
	{
		// The principal must be non-null; a null name never matches, because equals returns false
		// for null.
		return rbac_principal.getName().equals( name );
	}
}
