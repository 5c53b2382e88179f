/*
 * Assembles the built-in client password policy: a Policy scoped to the SYSTEM principal, with a
 * fixed id, type CLIENT_PASSWORD_POLICY and nine named elements. Every element is off, zero or
 * empty, except a minimum length of 5. The element map is attached before
 * PolicyValidator.validateForType runs, so the check sees the finished policy. Each call returns a
 * new Policy and a new map that carry the same id.
 */
package com.fennoza.server.configuration.policy.defaults;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.PolicyValidator;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DefaultClientPasswordPolicyFactory {

	public static Policy build() {
		Policy policy = new Policy();
		ScopeInfo scope = new ScopeInfo();
		scope.setId(RBACPrincipal.SYSTEM.uuid);
		scope.setName(RBACPrincipal.SYSTEM.getName());
		scope.setType(RBACPrincipal.SYSTEM.getType());
		policy.setScope(scope);
		// The id is a fixed UUID parsed from text, so repeated builds of this default share one
		// identity.
		policy.setId(UUID.fromString("382debe2-2620-48c5-9d9d-688b48a38340"));
		policy.setType(PolicyType.CLIENT_PASSWORD_POLICY);
		policy.setName("Default client password policy");
		policy.setDescription("This policy aways applies if no other policy is in place.");

		
		// Keys are the element names. A second put with the same key would replace the earlier
		// element.
		Map<String, PolicyElement> elements = new HashMap<>();

		PolicyElement e = new PolicyElement(false, ConfigurationDataType.BOOLEAN, false);
		elements.put("password_requires_number", e);

		e = new PolicyElement(false, ConfigurationDataType.BOOLEAN, false);
		elements.put("password_requires_uppercase", e);

		e = new PolicyElement(false, ConfigurationDataType.BOOLEAN, false);
		elements.put("password_requires_nonalpha", e);

		// The L suffix makes the numeric defaults Long values, boxed as Long rather than Integer.
		e = new PolicyElement(0L, ConfigurationDataType.NUMBER, false);
		elements.put("password_reuse_period", e);

		e = new PolicyElement(0L, ConfigurationDataType.NUMBER, false);
		elements.put("password_expiry_period", e);

		e = new PolicyElement(5L, ConfigurationDataType.NUMBER, false);
		elements.put("password_min_length", e);

		// Each call creates a new empty list, so the list in one built policy is not shared with
		// the list in another.
		e = new PolicyElement(new ArrayList<String>(), ConfigurationDataType.STRING_LIST, false);
		elements.put("password_custom_detection", e);

		e = new PolicyElement(false, ConfigurationDataType.BOOLEAN, false);
		elements.put("password_inbuilt_detection", e);
		
		e = new PolicyElement(0L, ConfigurationDataType.NUMBER, false);
		elements.put("password_number_consecutive_characters", e);
		
		// This must come before the validator call on the next line, which receives the whole
		// policy.
		policy.setElements(elements);
		PolicyValidator.validateForType(policy);
		
		return policy;
	}
}
