/*
 * Builds the system-scoped fallback policy of type PREFERRED_SERVERS_POLICY, which has two
 * elements: an empty STRING_LIST of preferred servers and a BOOLEAN
 * switch_to_preferred_while_streaming set to false. It fills in the scope, fixed id, type, name
 * and description, then attaches the elements. It calls PolicyValidator.validateForType before
 * returning the policy.
 */
package com.fennoza.server.configuration.policy.defaults;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.PolicyValidator;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DefaultPreferredServersPolicyFactory {
    public static Policy build(){
        Policy policy = new Policy();
        ScopeInfo systemScope = new ScopeInfo();
        systemScope.setId(RBACPrincipal.SYSTEM.uuid);
        systemScope.setName(RBACPrincipal.SYSTEM.getName());
        systemScope.setType(RBACPrincipal.SYSTEM.getType());
        policy.setScope(systemScope);
        policy.setId(UUID.fromString("b162c01c-c47a-4565-87ce-bf65e603443e"));
        policy.setType(PolicyType.PREFERRED_SERVERS_POLICY);
        policy.setName("Default preferred servers policy");
        policy.setDescription("This policy aways applies if no other policy is in place.");

        Map<String,PolicyElement> elements = new HashMap<>();

        // The value is Collections.emptyList(), an immutable empty list, so the default starts
        // with no preferred servers.
        elements.put("preferred_servers",new PolicyElement(Collections.emptyList(), ConfigurationDataType.STRING_LIST,false));
        elements.put("switch_to_preferred_while_streaming",new PolicyElement(false, ConfigurationDataType.BOOLEAN,false));

        policy.setElements(elements);
        // Validation comes after setElements so that it sees both elements.
        PolicyValidator.validateForType(policy);
        return policy;
    }
}
