/*
 * Assembles the built-in encoder firmware application policy, scoped to the SYSTEM principal with
 * a fixed id and type ENCODER_FIRMWARE_APPLICATION_POLICY. Its single element, timeranges, is a
 * TIMERANGE_LIST holding one TimeRange that spans the whole week. The name and description are
 * short lower-case texts, unlike the sentence-style descriptions of the other defaults.
 */
package com.fennoza.server.configuration.policy.defaults;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.beans.TimeRange;
import com.fennoza.server.configuration.policy.beans.TimeRangeList;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DefaultEncoderFirmwareApplicationPolicyFactory {

	
	/**
	 * A public constant holding the text of an empty JSON object.
	 */
	public static final String EMPTY_JSON = "{}";
	
	
	public static Policy build() {
		Policy policy = new Policy();
		ScopeInfo scope = new ScopeInfo();
		scope.setId(RBACPrincipal.SYSTEM.uuid);
		scope.setName(RBACPrincipal.SYSTEM.getName());
		scope.setType(RBACPrincipal.SYSTEM.getType());
		policy.setScope(scope);		
		policy.setScope(scope);		
		policy.setId(UUID.fromString("35b3479d-3df6-4f3f-bf14-4b4f5d459a4e"));
		policy.setType(PolicyType.ENCODER_FIRMWARE_APPLICATION_POLICY);
		policy.setName("default encoder firmware application policy");
		policy.setDescription("default");
				
		
		Map<String, PolicyElement> elements = new HashMap<>();
		new ObjectMapper();
		TimeRangeList timeRanges = new TimeRangeList();
		// a single period covering the whole week, in minutes
		LinkedList<TimeRange> periods = new LinkedList<>();
		// TimeUnit.DAYS.toMinutes(7) is 7 × 24 × 60 = 10080, so the range runs from minute 0 to
		// minute 10080. The int cast is exact at this size.
		periods.add(new TimeRange(0, (int)TimeUnit.DAYS.toMinutes(7)));
		timeRanges.setPeriods(periods);
		// The TimeRangeList object itself becomes the element value, not a string form of it.
		PolicyElement e = new PolicyElement(timeRanges,
				ConfigurationDataType.TIMERANGE_LIST, false);
		elements.put("timeranges", e);
		
		policy.setElements(elements);
				
		return policy;
	}
}
