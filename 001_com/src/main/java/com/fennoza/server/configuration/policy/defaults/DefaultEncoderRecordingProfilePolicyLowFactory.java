/*
 * Builds the system-scoped fallback policy of type ENCODER_RECORDING_PROFILE_POLICY_LOW. Its
 * elements map four tier keys (4k, 1080p, 720p and sd) to COMPOSITE elements, and each of those
 * wraps its own map of five settings. The single static build method first fills in the scope,
 * fixed id, type, name and description. It then assembles the nested maps, attaches them, and runs
 * PolicyValidator.validateForType on the finished object before returning it. Each call creates
 * new Policy, ScopeInfo and map objects, and nothing is kept between calls.
 */
package com.fennoza.server.configuration.policy.defaults;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.PolicyValidator;
import com.fennoza.server.configuration.policy.definitions.RecordingProfilePolicyDefinition;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DefaultEncoderRecordingProfilePolicyLowFactory {
    public static Policy build(){
        Policy policy = new Policy();
        // The scope copies the id, name and type of RBACPrincipal.SYSTEM, so this policy is
        // attached at system level.
        ScopeInfo systemScope = new ScopeInfo();
        systemScope.setId(RBACPrincipal.SYSTEM.uuid);
        systemScope.setName(RBACPrincipal.SYSTEM.getName());
        systemScope.setType(RBACPrincipal.SYSTEM.getType());
        policy.setScope(systemScope);
        policy.setScope(systemScope);
        // The id is parsed from a constant, so repeated builds return policies with equal ids.
        // DefaultPolicies keys the result by type, not by this id.
        policy.setId(UUID.fromString("62d8a627-2d62-4ba6-8e38-e5d37355af62"));
        policy.setType(PolicyType.ENCODER_RECORDING_PROFILE_POLICY_LOW);
        policy.setName("Default encoder low recording profile policy");
        policy.setDescription("This policy aways applies if no other policy is in place.");

        // The outer map is keyed by tier name. Each value is itself a map of settings, giving a
        // two-level shape: tier key, then setting key.
        Map<String,PolicyElement> elements = new HashMap<>();

        // Each tier gets its own fresh map with the same five keys. record_audio is typed BOOLEAN
        // and frame_size, frame_step, iframe_interval and bandwidth are typed NUMBER.
        Map<String,PolicyElement> fourKElement = new HashMap<>();

        // The 4k tier takes DIMS_720P and BANDWIDTH_1, exactly the values of the 1080p tier, so
        // these two tiers hold identical settings under different keys.
        fourKElement.put("frame_size", new PolicyElement(RecordingProfilePolicyDefinition.DIMS_720P.getValue(),ConfigurationDataType.NUMBER,false));
        fourKElement.put("frame_step", new PolicyElement(RecordingProfilePolicyDefinition.FRAME_STEP_5.getValue(),ConfigurationDataType.NUMBER,false));
        // iframe_interval is the long literal 5 in every tier rather than a
        // RecordingProfilePolicyDefinition value, so changing it means editing all four tiers.
        fourKElement.put("iframe_interval", new PolicyElement(5l,ConfigurationDataType.NUMBER,false));
        fourKElement.put("bandwidth", new PolicyElement(RecordingProfilePolicyDefinition.BANDWIDTH_1.getValue(),ConfigurationDataType.NUMBER,false));
        fourKElement.put("record_audio", new PolicyElement(RecordingProfilePolicyDefinition.AUDIO_OFF.getValue(),ConfigurationDataType.BOOLEAN,false));

        // The inner map is wrapped as a COMPOSITE element so it can sit in the same map type as
        // plain values.
        elements.put("4k",new PolicyElement(fourKElement, ConfigurationDataType.COMPOSITE,false));

        Map<String,PolicyElement> fullHdElement = new HashMap<>();

        fullHdElement.put("frame_size", new PolicyElement(RecordingProfilePolicyDefinition.DIMS_720P.getValue(),ConfigurationDataType.NUMBER,false));
        fullHdElement.put("frame_step", new PolicyElement(RecordingProfilePolicyDefinition.FRAME_STEP_5.getValue(),ConfigurationDataType.NUMBER,false));
        fullHdElement.put("iframe_interval", new PolicyElement(5l,ConfigurationDataType.NUMBER,false));
        fullHdElement.put("bandwidth", new PolicyElement(RecordingProfilePolicyDefinition.BANDWIDTH_1.getValue(),ConfigurationDataType.NUMBER,false));
        fullHdElement.put("record_audio", new PolicyElement(RecordingProfilePolicyDefinition.AUDIO_OFF.getValue(),ConfigurationDataType.BOOLEAN,false));

        elements.put("1080p",new PolicyElement(fullHdElement, ConfigurationDataType.COMPOSITE,false));

        Map<String,PolicyElement> hd720Element = new HashMap<>();

        // From the 720p tier down, frame size drops to DIMS_SD and bandwidth to BANDWIDTH_HALF.
        // frame_step (FRAME_STEP_5) and record_audio (AUDIO_OFF) are the same across all four
        // tiers.
        hd720Element.put("frame_size", new PolicyElement(RecordingProfilePolicyDefinition.DIMS_SD.getValue(),ConfigurationDataType.NUMBER,false));
        hd720Element.put("frame_step", new PolicyElement(RecordingProfilePolicyDefinition.FRAME_STEP_5.getValue(),ConfigurationDataType.NUMBER,false));
        hd720Element.put("iframe_interval", new PolicyElement(5l,ConfigurationDataType.NUMBER,false));
        hd720Element.put("bandwidth", new PolicyElement(RecordingProfilePolicyDefinition.BANDWIDTH_HALF.getValue(),ConfigurationDataType.NUMBER,false));
        hd720Element.put("record_audio", new PolicyElement(RecordingProfilePolicyDefinition.AUDIO_OFF.getValue(),ConfigurationDataType.BOOLEAN,false));

        elements.put("720p",new PolicyElement(hd720Element, ConfigurationDataType.COMPOSITE,false));

        Map<String,PolicyElement> sdElement = new HashMap<>();

        sdElement.put("frame_size", new PolicyElement(RecordingProfilePolicyDefinition.DIMS_SD.getValue(),ConfigurationDataType.NUMBER,false));
        sdElement.put("frame_step", new PolicyElement(RecordingProfilePolicyDefinition.FRAME_STEP_5.getValue(),ConfigurationDataType.NUMBER,false));
        sdElement.put("iframe_interval", new PolicyElement(5l,ConfigurationDataType.NUMBER,false));
        sdElement.put("bandwidth", new PolicyElement(RecordingProfilePolicyDefinition.BANDWIDTH_HALF.getValue(),ConfigurationDataType.NUMBER,false));
        sdElement.put("record_audio", new PolicyElement(RecordingProfilePolicyDefinition.AUDIO_OFF.getValue(),ConfigurationDataType.BOOLEAN,false));

        elements.put("sd",new PolicyElement(sdElement, ConfigurationDataType.COMPOSITE,false));

        policy.setElements(elements);
        // Validation runs last, after setElements, so it checks the complete element tree against
        // the policy type. Moving it earlier would check a policy without elements.
        PolicyValidator.validateForType(policy);
        return policy;
    }
}
