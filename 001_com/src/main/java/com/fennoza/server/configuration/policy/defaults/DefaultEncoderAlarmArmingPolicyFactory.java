/*
 * Assembles the built-in encoder alarm arming policy, scoped to the SYSTEM principal with a fixed
 * id and type ENCODER_ALARM_ARMING_POLICY. Its two elements, EXCEPTIONS and SCHEDULE, each hold a
 * fixed UUID-formatted string as a STRING value. Their keys are upper case, unlike the lower-case
 * keys of the other default policies. PolicyValidator.validateForType runs once the map is
 * attached.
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

public class DefaultEncoderAlarmArmingPolicyFactory {
	
	public static Policy build() {
		Policy policy = new Policy();
		ScopeInfo scope = new ScopeInfo();
		scope.setId(RBACPrincipal.SYSTEM.uuid);
		scope.setName(RBACPrincipal.SYSTEM.getName());
		scope.setType(RBACPrincipal.SYSTEM.getType());
		policy.setScope(scope);		
		policy.setScope(scope);		
		policy.setId(UUID.fromString("c8495cb4-510d-4049-84f8-63f7f17f856b"));
		policy.setType(PolicyType.ENCODER_ALARM_ARMING_POLICY);
		policy.setName("Default encoder alarm arming policy");
		policy.setDescription("This policy aways applies if no other policy is in place.");
				
		
		Map<String, PolicyElement> elements = new HashMap<>();
		
		// The value is kept as text. Nothing here parses it into a UUID object.
		PolicyElement e = new PolicyElement("cb4b30da-c7b2-441c-b51d-51ee451ec8f2", ConfigurationDataType.STRING, false);
		elements.put("EXCEPTIONS", e);

		e = new PolicyElement("bb552235-fc79-49b9-bc46-d67e1a98c4a2", ConfigurationDataType.STRING, false);
		elements.put("SCHEDULE", e);

		
		policy.setElements(elements);
		PolicyValidator.validateForType(policy);
				
		return policy;
	}
}
