/*
 * Builds the system-scoped fallback policy of type WEBUI_USER_POLICY, whose only element is
 * webui_timeout, a NUMBER set to the long 10. It sets the scope, fixed id, type, name and
 * description, attaches the one-entry element map, and calls PolicyValidator.validateForType
 * before returning.
 */
package com.fennoza.server.configuration.policy.defaults;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.PolicyValidator;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;

import java.util.HashMap;
import java.util.UUID;

public class DefaultWebUIUserPolicyFactory {

    public static Policy build(){
        Policy policy = new Policy();
        ScopeInfo systemScope = new ScopeInfo();
        systemScope.setId(RBACPrincipal.SYSTEM.uuid);
        systemScope.setName(RBACPrincipal.SYSTEM.getName());
        systemScope.setType(RBACPrincipal.SYSTEM.getType());
        policy.setScope(systemScope);
        policy.setScope(systemScope);
        policy.setId(UUID.fromString("f35ccfd5-4f1d-428c-a8e2-5fd9ce8f34f0"));
        policy.setType(PolicyType.WEBUI_USER_POLICY);
        policy.setName("Default Web UI User policy");
        policy.setDescription("This policy always applies if no other policy is in place.");

        HashMap<String,PolicyElement> elements = new HashMap<>();
        // The 10 is a long literal, matching the long values the other factories give NUMBER
        // elements; no TimeUnit conversion is applied.
        elements.put("webui_timeout", new PolicyElement(10l,ConfigurationDataType.NUMBER,false));

        policy.setElements(elements);
        // Validation sees the element map because setElements runs first.
        PolicyValidator.validateForType(policy);
        return policy;
    }
}
