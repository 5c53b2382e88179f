/*
 * Assembles the built-in client two factor authentication policy, scoped to the SYSTEM principal
 * with a fixed id and type CLIENT_TFA_POLICY. It holds three elements of three different data
 * types: a string mode, a numeric backup count and a boolean flag. PolicyValidator.validateForType
 * checks the policy after the elements are attached.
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

public class DefaultClientTfaPolicyFactory {

	public static Policy build() {
		Policy policy = new Policy();
		ScopeInfo scope = new ScopeInfo();
		scope.setId(RBACPrincipal.SYSTEM.uuid);
		scope.setName(RBACPrincipal.SYSTEM.getName());
		scope.setType(RBACPrincipal.SYSTEM.getType());
		policy.setScope(scope);		
		policy.setId(UUID.fromString("1328e2c2-dc44-41bd-89ef-cbde2bbc409c"));
		policy.setType(PolicyType.CLIENT_TFA_POLICY);
		policy.setName("Default client two factor authentication policy");
		policy.setDescription("This policy aways applies if no other policy is in place.");

		
		Map<String, PolicyElement> elements = new HashMap<>();

		// The mode is stored as the plain string "optional" under the STRING data type, not as an
		// enum.
		PolicyElement e = new PolicyElement("optional", ConfigurationDataType.STRING, false);
		elements.put("totp_mode", e);

		// 4L gives a Long value of 4 for this NUMBER element.
		e = new PolicyElement(4L, ConfigurationDataType.NUMBER, false);
		elements.put("totp_backups", e);

		e = new PolicyElement(true, ConfigurationDataType.BOOLEAN, false);
		elements.put("app_specific_passwords", e);
				
		policy.setElements(elements);
		PolicyValidator.validateForType(policy);
		
		return policy;
	}
}
