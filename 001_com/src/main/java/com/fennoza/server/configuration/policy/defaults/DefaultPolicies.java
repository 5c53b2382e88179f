/*
 * Holds one prebuilt default Policy per PolicyType and hands out policies by type. The constructor
 * calls the static build method of twelve factories and stores each result in a map keyed by its
 * type. getDefaultPolicy later reads that map and wraps the stored entry in a new Policy.
 */
package com.fennoza.server.configuration.policy.defaults;

import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyType;

import java.util.HashMap;
import java.util.Map;

public class DefaultPolicies {

    /**
     * The map is filled only in the constructor and only read afterwards. The twelve keys are
     * distinct, so no put replaces another.
     */
    private Map<PolicyType,Policy> defaultPolicies = new HashMap<>();

    /**
     * All twelve factories run eagerly here, once per DefaultPolicies instance, so constructing
     * this object builds and validates every default policy.
     */
    public DefaultPolicies(){
        defaultPolicies.put(PolicyType.CLIENT_SECURITY_POLICY, DefaultClientSecurityPolicyFactory.build());
        defaultPolicies.put(PolicyType.CLIENT_PASSWORD_POLICY, DefaultClientPasswordPolicyFactory.build());
        defaultPolicies.put(PolicyType.ENCODER_PASSWORD_POLICY, DefaultEncoderPasswordPolicyFactory.build());
        defaultPolicies.put(PolicyType.ENCODER_FIRMWARE_APPLICATION_POLICY, DefaultEncoderFirmwareApplicationPolicyFactory.build());
        defaultPolicies.put(PolicyType.ENCODER_RECORDING_PROFILE_POLICY_HIGH, DefaultEncoderRecordingProfilePolicyHighFactory.build());
        defaultPolicies.put(PolicyType.ENCODER_RECORDING_PROFILE_POLICY_LOW, DefaultEncoderRecordingProfilePolicyLowFactory.build());
        defaultPolicies.put(PolicyType.ENCODER_DEEP_SLEEP_POLICY, DefaultEncoderDeepSleepPolicyFactory.build());
        defaultPolicies.put(PolicyType.PREFERRED_SERVERS_POLICY, DefaultPreferredServersPolicyFactory.build());
        defaultPolicies.put(PolicyType.WEBUI_USER_POLICY, DefaultWebUIUserPolicyFactory.build());
        defaultPolicies.put(PolicyType.CLIENT_TFA_POLICY, DefaultClientTfaPolicyFactory.build());
        defaultPolicies.put(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, DefaultSystemAutomatedEmailAccountManagementPolicyFactory.build());
        defaultPolicies.put(PolicyType.ENCODER_ALARM_ARMING_POLICY, DefaultEncoderAlarmArmingPolicyFactory.build());
    }

    public Policy getDefaultPolicy(PolicyType type){
        // The caller gets a new Policy object built from the stored one, not the map's own
        // instance. For a type with no entry, get returns null and that null is passed to the
        // Policy constructor.
        return new Policy(defaultPolicies.get(type));
    }
}
