/*
 * Passes when the subject's id equals the requested principal's domain id, meaning the subject is
 * that principal's domain.
 */
package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.function.BiPredicate;

public class PrincipalDomainCheck implements BiPredicate<RBACPrincipal, RBACPrincipal> {

    @Override
    public boolean test(RBACPrincipal subject, RBACPrincipal requestedPrincipal) {
        return subject.getUuid().equals(requestedPrincipal.getDomain());
    }
}
