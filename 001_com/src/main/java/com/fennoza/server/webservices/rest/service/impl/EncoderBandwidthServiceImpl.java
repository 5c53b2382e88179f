/*
 * Reads and writes an encoder's per-profile bandwidth limits, picking one of two storage paths by
 * whether the encoder's capabilities report bandwidth-config support. On the newer path the whole
 * name-to-limits map is kept as JSON in the encoder settings under "bandwidth_config", and the
 * status is parsed from "connection_status". On the legacy path the map is built from the
 * connection profiles, taken from the controller cache or fetched through the command executor,
 * and a status object is assembled from single settings. Writes mirror reads: the newer path sends
 * one serialized setting, while the legacy path edits matching profiles and sends the whole list
 * back.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.security.access_control.model.BandwidthConfig;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.Profiles;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.TVICommandException;
import com.fennoza.server.webservices.rest.model.encoder.EncoderBandwidthConfig;
import com.fennoza.server.webservices.rest.service.EncoderBandwidthService;
import com.fennoza.server.webservices.rest.util.EncoderUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncoderBandwidthServiceImpl implements EncoderBandwidthService {

	private final ObjectMapper mapper;

	private final EncoderConfigCommandExecutor encoderConfigCommandExecutor;

	private final InternalControlSession internalControlSession;

	private final Controller controller;

	public EncoderBandwidthServiceImpl(@Context ObjectMapper mapper,
	                                   @Context EncoderConfigCommandExecutor encoderConfigCommandExecutor,
	                                   @Context InternalControlSession internalControlSession,
	                                   @Context Controller controller) {
		this.mapper = mapper;
		this.encoderConfigCommandExecutor = encoderConfigCommandExecutor;
		this.internalControlSession = internalControlSession;
		this.controller = controller;
	}

	@Override
	public EncoderBandwidthConfig getBandwidthConfig(EncoderSettings settings,
	                                                 EncoderCapabilities capabilities,
	                                                 RBACPrincipal rbacPrincipal) {
		// Reads and writes branch on the same capability flag, so a config read through one path
		// is written back through the same path.
		return capabilities.supportsBandwidthConfig()
		       ? getV2BandwidthConfig(settings, capabilities)
		       : getLegacyBandwidthConfig(settings, capabilities, rbacPrincipal);
	}

	@Override
	public void updateBandwidthConfig(EncoderBandwidthConfig bandwidthConfig, EncoderSettings settings,
	                                  EncoderCapabilities capabilities, RBACPrincipal rbacPrincipal) {
		if (capabilities.supportsBandwidthConfig()) {
			setV2BandwidthConfig(bandwidthConfig, rbacPrincipal);
		} else {
			setLegacyBandwidthConfig(bandwidthConfig, rbacPrincipal);
		}
	}

	@SuppressWarnings("unchecked")
	private EncoderBandwidthConfig getV2BandwidthConfig(EncoderSettings settings,
	                                                    EncoderCapabilities capabilities) {
		try {
			// A missing setting defaults to "{}" and so gives an empty map rather than a parse
			// error. The anonymous TypeReference keeps the generic value type, so entries are read
			// as BandwidthConfig instead of plain maps.
			Map<String, BandwidthConfig> bwConfig = mapper.readValue(settings.getString("bandwidth_config", "{}"),
				new TypeReference<Map<String, BandwidthConfig>>() {});
			JSONObject connectionStatus = new JSONObject(settings.getString("connection_status", "{}"));
			return new EncoderBandwidthConfig(bwConfig, capabilities.getBandwidthSettings(), connectionStatus);
		} catch (IOException e) {
			// The checked Jackson IOException is wrapped so callers only deal with the service's
			// own exception type.
			throw new EncoderBandwidthServiceException(e);
		}
	}

	private EncoderBandwidthConfig getLegacyBandwidthConfig(EncoderSettings settings,
	                                                        EncoderCapabilities capabilities,
	                                                        RBACPrincipal rbacPrincipal) {
		// Keyed by profile name. Collectors.toMap throws IllegalStateException if two profiles
		// share a name.
		Map<String, BandwidthConfig> bwConfigMap =
			getConnectionProfiles(rbacPrincipal).stream()
			                                    .map(profile -> new BandwidthConfig(profile.name,
				                                    profile.min_bandwidth,
				                                    profile.max_bandwidth,
				                                    profile.channel_bandwidth))
			                                    .collect(Collectors.toMap(BandwidthConfig::getName, Function.identity()));
		String availableProfiles = settings.getString("available_profiles");
		// available_profiles is a comma-separated string, so "a,b" becomes ["a","b"]. split does
		// not trim, so "a, b" gives "a" and " b". An absent value gives an empty list.
		List<String> availableProfilesList = availableProfiles != null
		                                     ? Arrays.asList(availableProfiles.split(","))
		                                     : Collections.emptyList();
		String connectionProfile = settings.getString("connection_profile");
		JSONObject connectionStatus = new JSONObject();
		connectionStatus.put("profiles", new JSONArray(availableProfilesList));
		connectionStatus.put("active_profile", connectionProfile);
		// active_technology gets the same connection_profile value as active_profile.
		connectionStatus.put("active_technology", connectionProfile);
		// The active method name comes from EncoderUtil, using the capabilities, the settings and
		// the connection method read from those settings.
		connectionStatus.put("active_method", EncoderUtil.getConnectionMethodName(capabilities, settings, EncoderUtil.getConnectionMethod(settings)));
		return new EncoderBandwidthConfig(bwConfigMap, capabilities.getBandwidthSettings(), connectionStatus);
	}

	private List<ConnectionProfile> getConnectionProfiles(RBACPrincipal rbacPrincipal) {
		try {
			// The controller cache, keyed by the principal's UUID, is tried first. On a miss the
			// executor is asked by principal name with a null third argument. An empty answer from
			// it raises "connection_profiles_not_found".
			return controller.getCachedEncoderProfiles(rbacPrincipal.getUuid())
			                 .orElseGet(() ->
				                 encoderConfigCommandExecutor.getEncoderProfile(internalControlSession,
					                 rbacPrincipal.getName(), null)
				                                             .map(Profiles::getProfiles)
				                                             .orElseThrow(() ->
					                                             new EncoderBandwidthServiceException("connection_profiles_not_found")));
		} catch (TVICommandException e) {
			// Command failures from the fallback fetch are rethrown as the service exception.
			throw new EncoderBandwidthServiceException(e);
		}
	}

	private void setV2BandwidthConfig(EncoderBandwidthConfig bandwidthConfig, RBACPrincipal rbacPrincipal) {
		try {
			// A fresh settings object holds only bandwidth_config, so this update carries just
			// that one key.
			EncoderSettings settings = new EncoderSettings();
			settings.put("bandwidth_config", mapper.writeValueAsString(bandwidthConfig.getBandwidthConfig()));
			encoderConfigCommandExecutor.updateConfig(internalControlSession, rbacPrincipal.getName(), settings);
		} catch (JsonProcessingException e) {
			throw new EncoderBandwidthServiceException(e);
		}
	}

	private void setLegacyBandwidthConfig(EncoderBandwidthConfig bandwidthConfig, RBACPrincipal rbacPrincipal) {
		List<ConnectionProfile> connectionProfiles = getConnectionProfiles(rbacPrincipal);
		// Request entries whose name matches no profile are skipped without error. Matching
		// profiles are edited in place before the full list is sent.
		bandwidthConfig.getBandwidthConfig().forEach((key, value) ->
			getFromList(key, connectionProfiles).ifPresent(profile ->
				copyToConnectionProfile(value, profile)));
		try {
			// The full list goes out, including profiles the request did not touch.
			encoderConfigCommandExecutor.configureProfiles(internalControlSession, rbacPrincipal.getName(), connectionProfiles);
		} catch (TVICommandException e) {
			throw new EncoderBandwidthServiceException(e);
		}
	}

	/**
	 * Null request fields leave the profile value as it is, which gives a partial update. For
	 * example, a config with only maxBw set to 5000 changes max_bandwidth and keeps the min and
	 * channel values.
	 */
	private void copyToConnectionProfile(BandwidthConfig bandwidthConfig, ConnectionProfile connectionProfile) {
		if (bandwidthConfig.getMinBw() != null) {
			connectionProfile.min_bandwidth = bandwidthConfig.getMinBw();
		}
		if (bandwidthConfig.getMaxBw() != null) {
			connectionProfile.max_bandwidth = bandwidthConfig.getMaxBw();
		}
		if (bandwidthConfig.getChannelCap() != null) {
			connectionProfile.channel_bandwidth = bandwidthConfig.getChannelCap();
		}
	}

	/**
	 * A linear, case-sensitive match on name that returns the first profile found.
	 */
	private Optional<ConnectionProfile> getFromList(String profileName, List<ConnectionProfile> connectionProfiles) {
		for (ConnectionProfile profile : connectionProfiles) {
			if (profile.name.equals(profileName)) {
				return Optional.of(profile);
			}
		}
		return Optional.empty();
	}
}
