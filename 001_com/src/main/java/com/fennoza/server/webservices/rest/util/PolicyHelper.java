/*
 * Scans every policy of one type and keeps those whose named element holds a value of the given
 * class equal to the one sought. It then follows each kept policy to the scopes it is applied to.
 * Each scope is resolved to a principal and sorted by kind and by whether the user holds its
 * monitor permission. The result is built only after the whole scan, so a storage exception from
 * the policy manager returns nothing partial.
 */
package com.fennoza.server.webservices.rest.util;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.PolicyUse;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.RBACPrincipalID;
import com.fennoza.server.webservices.rest.model.domain.DomainInfo;
import com.fennoza.server.webservices.rest.model.policies.UsedByInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import static com.fennoza.protocol.security.access_control.rbac.RBACPrincipal.monitorFor;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;

/**
 * Finds where an encoder configuration is used: in the policies of a type whose named element
 * holds the configuration's id, and then the encoders and domains those policies are applied to.
 */
public class PolicyHelper
{
    private final PrincipalManagementProvider pmp;
    private final PolicyManager policyManager;
    private final AccessControlProvider acp;

    public PolicyHelper(PrincipalManagementProvider pmp, PolicyManager policyManager, AccessControlProvider acp)
    {
        this.pmp = pmp;
        this.policyManager = policyManager;
        this.acp = acp;
    }

    /**
     * Encoders and domains the user may monitor are listed; the others are only counted.
     */
    public <T> UsedByInfo getUsedByInfo(PolicyType type, String elementName, T value, RBACPrincipal user,
                                        Class<T> valueType) throws PolicyManagerStorageException
    {
        List<RBACPrincipalID> encoders = new ArrayList<>();
        List<DomainInfo> domains = new ArrayList<>();
        int invisibleEncoders = 0;
        int invisibleDomains = 0;

        for (Policy policy : policyManager.getPolicies(type))
        {
            // Policies with no elements, or without the named element, are skipped.
            PolicyElement element = policy.getElements() == null ? null : policy.getElements().get(elementName);
            // Both the class check and the equality test must pass, so an element holding the Long
            // 5 does not match an Integer 5. A null element value never matches.
            if (element == null || !valueType.isInstance(element.getValue())
                    || !Objects.equals(value, valueType.cast(element.getValue())))
            {
                continue;
            }
            for (PolicyUse use : policyManager.getPolicyUses(policy.getId()))
            {
                // A use whose scope no longer resolves to a principal is ignored, and it is not
                // counted.
                Optional<RBACPrincipal> scope = pmp.getPrincipal(use.getAppliedScope());
                if (!scope.isPresent())
                {
                    continue;
                }
                RBACPrincipal principal = scope.get();
                // A principal kind with no monitor permission is treated as not visible.
                boolean visible = monitorFor(principal)
                        .map(p -> acp.hasAllPermissions(user, principal, p))
                        .orElse(false);
                // Principals other than encoders and domains are neither listed nor counted. A
                // scope reached through several matching policies or uses appears once per use.
                if (principal.getType() == PrincipalType.Encoder)
                {
                    if (visible)
                    {
                        RBACPrincipalID id = new RBACPrincipalID();
                        id.setId(principal.getUuid());
                        id.setName(principal.getName());
                        encoders.add(id);
                    }
                    else
                    {
                        invisibleEncoders++;
                    }
                }
                else if (principal.getType() == PrincipalType.Domain)
                {
                    if (visible)
                    {
                        domains.add(new DomainInfo(principal));
                    }
                    else
                    {
                        invisibleDomains++;
                    }
                }
            }
        }

        // Both lists are always non-null, and empty when nothing matched.
        UsedByInfo info = new UsedByInfo();
        info.setEncoders(encoders);
        info.setDomains(domains);
        info.setInvisibleEncoders(invisibleEncoders);
        info.setInvisibleDomains(invisibleDomains);
        return info;
    }
}
