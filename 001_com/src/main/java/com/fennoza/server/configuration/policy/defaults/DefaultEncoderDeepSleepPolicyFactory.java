/*
 * Assembles the built-in encoder deep sleep policy, scoped to the SYSTEM principal with a fixed id
 * and type ENCODER_DEEP_SLEEP_POLICY. Its three NUMBER elements use the four-argument
 * PolicyElement constructor, which also attaches a PolicyFormat to each value.
 * PolicyValidator.validateForType checks the finished policy before it is returned.
 */
package com.fennoza.server.configuration.policy.defaults;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyFormat;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.PolicyValidator;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DefaultEncoderDeepSleepPolicyFactory {
	
	public static Policy build() {
		Policy policy = new Policy();
		ScopeInfo scope = new ScopeInfo();
		scope.setId(RBACPrincipal.SYSTEM.uuid);
		scope.setName(RBACPrincipal.SYSTEM.getName());
		scope.setType(RBACPrincipal.SYSTEM.getType());
		policy.setScope(scope);		
		policy.setScope(scope);		
		policy.setId(UUID.fromString("1cc0bd0a-6d08-4338-9727-17796af25782"));
		policy.setType(PolicyType.ENCODER_DEEP_SLEEP_POLICY);
		policy.setName("Default Deep Sleep policy");
		policy.setDescription("This policy aways applies if no other policy is in place.");
				
		
		Map<String, PolicyElement> elements = new HashMap<>();
		
		// The format is chosen per element, not per policy. Two elements use DATE_HOURS_MINS and
		// one uses DATE_MINS_SECS.
		PolicyElement e = new PolicyElement(900L ,
				ConfigurationDataType.NUMBER, false, PolicyFormat.DATE_HOURS_MINS);
		elements.put("deep_sleep_poll_time", e);

		// This is the one element paired with DATE_MINS_SECS. Its value is the Long 60.
		e = new PolicyElement(60L ,
				ConfigurationDataType.NUMBER, false, PolicyFormat.DATE_MINS_SECS);
		elements.put("deep_sleep_overdue_threshold", e);

		e = new PolicyElement(600L ,
				ConfigurationDataType.NUMBER, false, PolicyFormat.DATE_HOURS_MINS);
		elements.put("delay_sleep_on_notify", e);

		
		policy.setElements(elements);
		PolicyValidator.validateForType(policy);
				
		return policy;
	}
}
