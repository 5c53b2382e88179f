/*
 * Assembles the built-in encoder password policy, scoped to the SYSTEM principal with a fixed id
 * and type ENCODER_PASSWORD_POLICY. Its four elements match four of the client password defaults:
 * three character-class requirements switched off and a minimum length of 5.
 * PolicyValidator.validateForType checks the policy after the element map is set.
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
import java.util.Map;
import java.util.UUID;

public class DefaultEncoderPasswordPolicyFactory {

	public static Policy build() {
		Policy policy = new Policy();
		ScopeInfo scope = new ScopeInfo();
		scope.setId(RBACPrincipal.SYSTEM.uuid);
		scope.setName(RBACPrincipal.SYSTEM.getName());
		scope.setType(RBACPrincipal.SYSTEM.getType());
		policy.setScope(scope);		
		policy.setScope(scope);		
		policy.setId(UUID.fromString("6f77bfc5-3627-400f-812c-2323de8e3135"));
		policy.setType(PolicyType.ENCODER_PASSWORD_POLICY);
		policy.setName("Default encoder password policy");
		policy.setDescription("This policy aways applies if no other policy is in place.");
				
		
		Map<String, PolicyElement> elements = new HashMap<>();
		
		// The same key names as the client password policy are used, but in a separate map, so the
		// two policies share no element objects.
		PolicyElement e = new PolicyElement(false, ConfigurationDataType.BOOLEAN, false);
		elements.put("password_requires_number", e);

		e = new PolicyElement(false, ConfigurationDataType.BOOLEAN, false);
		elements.put("password_requires_uppercase", e);

		e = new PolicyElement(false, ConfigurationDataType.BOOLEAN, false);
		elements.put("password_requires_nonalpha", e);

		// 5L is the only default here that is not false.
		e = new PolicyElement(5L , ConfigurationDataType.NUMBER, false);
		elements.put("password_min_length", e);

		
		policy.setElements(elements);
		PolicyValidator.validateForType(policy);
				
		return policy;
	}
}
