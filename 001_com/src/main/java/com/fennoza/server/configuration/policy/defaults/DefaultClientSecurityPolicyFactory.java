/*
 * Assembles the built-in client security policy, scoped to the SYSTEM principal with a fixed id
 * and type CLIENT_SECURITY_POLICY. Its six elements allow saving passwords, usernames and the
 * server list, turn single sign-in off and set two numeric values to 0. The elements are attached
 * before PolicyValidator.validateForType checks the whole policy. Each call yields a fresh Policy
 * with the same id.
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

public class DefaultClientSecurityPolicyFactory {
	
	public static Policy build() {
		Policy policy = new Policy();
		ScopeInfo scope = new ScopeInfo();
		scope.setId(RBACPrincipal.SYSTEM.uuid);
		scope.setName(RBACPrincipal.SYSTEM.getName());
		scope.setType(RBACPrincipal.SYSTEM.getType());
		policy.setScope(scope);		
		policy.setId(UUID.fromString("70209e38-ce24-4ba4-9a1e-17575f1f75a3"));
		policy.setType(PolicyType.CLIENT_SECURITY_POLICY);
		policy.setName("Default client security policy");
		policy.setDescription("This policy aways applies if no other policy is in place.");

		Map<String, PolicyElement> elements = new HashMap<>();

		// These first three booleans default to true, unlike the boolean defaults of the client
		// password policy, which are all false.
		PolicyElement e = new PolicyElement(true, ConfigurationDataType.BOOLEAN, false);
		elements.put("can_save_passwords", e);

		e = new PolicyElement(true, ConfigurationDataType.BOOLEAN, false);
		elements.put("can_save_username", e);

		e = new PolicyElement(true, ConfigurationDataType.BOOLEAN, false);
		elements.put("can_save_serverlist", e);

		e = new PolicyElement(false, ConfigurationDataType.BOOLEAN, false);
		elements.put("single_signin", e);

		// The two numeric defaults are 0, written with the L suffix so they are stored as Long
		// values.
		e = new PolicyElement(0L, ConfigurationDataType.NUMBER, false);
		elements.put("account_lock_out_on_failed_login", e);

		e = new PolicyElement(0L, ConfigurationDataType.NUMBER, false);
		elements.put("viewer_timeout", e);
		
		policy.setElements(elements);
		PolicyValidator.validateForType(policy);
		
		return policy;
	}
}
