/*
 * Maps each device name to the name of the port that offers it, read from the capabilities'
 * available-ports array. Ports without a non-blank name or a protocols array are skipped, and so
 * are protocols without a non-blank device_name.
 */
package com.fennoza.server.encoders;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PortFinder {
	private Map<String, String> portsByDevice = new HashMap<>();

	public PortFinder(EncoderCapabilities capabilities) {
		capabilities.getAvailablePorts().ifPresent(ports -> {
			for (int i = 0; i < ports.length(); i++) {
				JSONObject port = ports.optJSONObject(i);
				if (port == null) {
					continue;
				}
				final String name = port.optString("name");
				if (StringUtils.isBlank(name)) {
					continue;
				}
				final JSONArray protocols = port.optJSONArray("protocols");
				if (protocols == null) {
					continue;
				}
				for (int j = 0; j < protocols.length(); j++) {
					JSONObject protocol = protocols.optJSONObject(j);
					if (protocol == null) {
						continue;
					}

					final String device = protocol.optString("device_name");
					if (StringUtils.isNotBlank(device)) {
						// A device listed under several ports keeps the last port seen.
						portsByDevice.put(device, name);
					}
				}
			}
		});
	}

	public Optional<String> findFromDevice(String deviceName) {
		// Unknown or null device names give an empty Optional.
		return Optional.ofNullable(portsByDevice.get(deviceName));
	}

}
