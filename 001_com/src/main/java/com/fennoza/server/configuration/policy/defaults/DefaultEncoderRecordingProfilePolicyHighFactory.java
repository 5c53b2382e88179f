/*
 * Assembles the built-in high recording profile policy for encoders, scoped to the SYSTEM
 * principal with a fixed id and type ENCODER_RECORDING_PROFILE_POLICY_HIGH. Its top-level map has
 * four COMPOSITE elements, keyed 4k, 1080p, 720p and sd. Each wraps its own nested map of five
 * elements: frame_size, frame_step, iframe_interval, bandwidth and record_audio. Frame size and
 * bandwidth come from different RecordingProfilePolicyDefinition constants in each tier, while
 * frame_step, iframe_interval and record_audio are the same in all four.
 * PolicyValidator.validateForType checks the policy once the outer map is attached.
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

public class DefaultEncoderRecordingProfilePolicyHighFactory {
	
	public static Policy build() {
		Policy policy = new Policy();
		ScopeInfo scope = new ScopeInfo();
		scope.setId(RBACPrincipal.SYSTEM.uuid);
		scope.setName(RBACPrincipal.SYSTEM.getName());
		scope.setType(RBACPrincipal.SYSTEM.getType());
		policy.setScope(scope);		
		policy.setScope(scope);		
		policy.setId(UUID.fromString("f9676bbd-2d54-406b-b70c-cb41b4243e50"));
		policy.setType(PolicyType.ENCODER_RECORDING_PROFILE_POLICY_HIGH);
		policy.setName("Default encoder high recording profile policy");
		policy.setDescription("This policy aways applies if no other policy is in place.");
				
		
		// The outer map has one entry per resolution tier, and each value is a COMPOSITE element.
		Map<String, PolicyElement> elements = new HashMap<>();
				
		
		// Each tier gets its own HashMap, so the nested maps share no entries, and changing one
		// tier's map leaves the others unchanged.
		Map<String,PolicyElement> fourKMap = new HashMap<>();
		// These defaults are read through getValue on RecordingProfilePolicyDefinition constants
		// rather than written as literals.
		PolicyElement frameSize = new PolicyElement (RecordingProfilePolicyDefinition.DIMS_4K.getValue(),
				ConfigurationDataType.NUMBER, false);
		fourKMap.put("frame_size", frameSize);
		PolicyElement frameStep = new PolicyElement(RecordingProfilePolicyDefinition.FRAME_STEP_1.getValue(),
				ConfigurationDataType.NUMBER, false);
		fourKMap.put("frame_step", frameStep);
		// iframe_interval is the one numeric default given as a literal, 1L, and every tier uses
		// the same value.
		PolicyElement iframeInterval = new PolicyElement(1L,
				ConfigurationDataType.NUMBER, false);
		fourKMap.put("iframe_interval", iframeInterval);
		PolicyElement bandwidth = new PolicyElement(RecordingProfilePolicyDefinition.BANDWIDTH_32.getValue(),
				ConfigurationDataType.NUMBER, false);
		fourKMap.put("bandwidth", bandwidth);
		// record_audio is typed BOOLEAN, and every tier takes its value from AUDIO_ON.
		PolicyElement recordAudio = new PolicyElement(RecordingProfilePolicyDefinition.AUDIO_ON.getValue(),
				ConfigurationDataType.BOOLEAN, false);
		fourKMap.put("record_audio", recordAudio);
		// A COMPOSITE element takes the nested map itself as its value, so the 4k entry holds the
		// five elements put above.
		PolicyElement e = new PolicyElement (fourKMap , ConfigurationDataType.COMPOSITE, false);
		elements.put("4k", e);
		
		
		Map<String,PolicyElement> hd1080Map = new HashMap<>();
		// The locals frameSize, frameStep, iframeInterval, bandwidth and recordAudio are now
		// pointed at new PolicyElement objects. The 4k map keeps the objects put into it earlier.
		frameSize = new PolicyElement (RecordingProfilePolicyDefinition.DIMS_1080P.getValue(),
				ConfigurationDataType.NUMBER, false);
		hd1080Map.put("frame_size", frameSize);
		frameStep = new PolicyElement(RecordingProfilePolicyDefinition.FRAME_STEP_1.getValue(),
				ConfigurationDataType.NUMBER, false);
		hd1080Map.put("frame_step", frameStep);
		iframeInterval = new PolicyElement(1L,
				ConfigurationDataType.NUMBER, false);
		hd1080Map.put("iframe_interval", iframeInterval);
		// Besides frame size, bandwidth is what sets the tiers apart: BANDWIDTH_32 for 4k,
		// BANDWIDTH_8 here, then BANDWIDTH_4 for 720p and BANDWIDTH_2 for sd.
		bandwidth = new PolicyElement(RecordingProfilePolicyDefinition.BANDWIDTH_8.getValue(),
				ConfigurationDataType.NUMBER, false);
		hd1080Map.put("bandwidth", bandwidth);
		recordAudio = new PolicyElement(RecordingProfilePolicyDefinition.AUDIO_ON.getValue(),
				ConfigurationDataType.BOOLEAN, false);
		hd1080Map.put("record_audio", recordAudio);
		e = new PolicyElement (hd1080Map , ConfigurationDataType.COMPOSITE, false);
		elements.put("1080p", e);
		
		
		// The 720p tier repeats the same five keys with DIMS_720P as its frame size.
		Map<String,PolicyElement> hd720Map = new HashMap<>();
		frameSize = new PolicyElement (RecordingProfilePolicyDefinition.DIMS_720P.getValue(),
				ConfigurationDataType.NUMBER, false);
		hd720Map.put("frame_size", frameSize);
		frameStep = new PolicyElement(RecordingProfilePolicyDefinition.FRAME_STEP_1.getValue(),
				ConfigurationDataType.NUMBER, false);
		hd720Map.put("frame_step", frameStep);
		iframeInterval = new PolicyElement(1L,
				ConfigurationDataType.NUMBER, false);
		hd720Map.put("iframe_interval", iframeInterval);
		bandwidth = new PolicyElement(RecordingProfilePolicyDefinition.BANDWIDTH_4.getValue(),
				ConfigurationDataType.NUMBER, false);
		hd720Map.put("bandwidth", bandwidth);
		recordAudio = new PolicyElement(RecordingProfilePolicyDefinition.AUDIO_ON.getValue(),
				ConfigurationDataType.BOOLEAN, false);
		hd720Map.put("record_audio", recordAudio);
		e = new PolicyElement (hd720Map , ConfigurationDataType.COMPOSITE, false);
		elements.put("720p", e);
		
		
		// The sd tier is the last of the four and follows the same five-key pattern with DIMS_SD.
		Map<String,PolicyElement> sdMap = new HashMap<>();
		frameSize = new PolicyElement (RecordingProfilePolicyDefinition.DIMS_SD.getValue(),
				ConfigurationDataType.NUMBER, false);
		sdMap.put("frame_size", frameSize);
		frameStep = new PolicyElement(RecordingProfilePolicyDefinition.FRAME_STEP_1.getValue(),
				ConfigurationDataType.NUMBER, false);
		sdMap.put("frame_step", frameStep);
		iframeInterval = new PolicyElement(1L,
				ConfigurationDataType.NUMBER, false);
		sdMap.put("iframe_interval", iframeInterval);
		bandwidth = new PolicyElement(RecordingProfilePolicyDefinition.BANDWIDTH_2.getValue(),
				ConfigurationDataType.NUMBER, false);
		sdMap.put("bandwidth", bandwidth);
		recordAudio = new PolicyElement(RecordingProfilePolicyDefinition.AUDIO_ON.getValue(),
				ConfigurationDataType.BOOLEAN, false);
		sdMap.put("record_audio", recordAudio);
		e = new PolicyElement (sdMap , ConfigurationDataType.COMPOSITE, false);
		elements.put("sd", e);
		
		// Only the outer map is set on the policy. The nested maps reach it through their
		// COMPOSITE elements.
		policy.setElements(elements);
		PolicyValidator.validateForType(policy);
				
		return policy;
	}
}
