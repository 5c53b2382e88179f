package com.fennoza.server.encoders;

import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *	PortInterrogator utility class helps to identify if a port is used by a module,
 *	e.g.: serial, switcher etc.
 *
 *
 */
public class PortInterrogator {

	final private EncoderSettings m_settings;

	final private EncoderCapabilities m_capabilities;

	final private Map<String, PortUser> m_portUsers = new HashMap<>();

	final private PortFinder m_finder;

	/**
	 * Records which module occupies each port. Settings hold device names, and PortFinder turns
	 * them into port names. Devices unknown to the capabilities are ignored. A later put for the
	 * same port overwrites an earlier one, so PTZ, registered last, wins.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public PortInterrogator(EncoderSettings settings, EncoderCapabilities capabilities) {
		m_settings = settings;
		m_capabilities = capabilities;
		m_finder = new PortFinder(capabilities);

		if (m_settings.getBoolean("use_serialalarm_device")) {
			String port = m_settings.getString("serialalarm_serial_port");
			m_finder.findFromDevice(port).ifPresent(p -> m_portUsers.put(p, PortUser.PORT_USER_ALARM_SENSOR));
		}

		if ("serial".equals(m_settings.getString("pass_thru_mode"))) {
			m_finder.findFromDevice(m_settings.getString("pass_thru_serial_port"))
					.ifPresent(p -> m_portUsers.put(p, PortUser.PORT_USER_PASSTHRU));
		}

		// Get all used ports
		if (!m_capabilities.getIntegratedArchive() && m_settings.has("archive_type") && !m_settings.get("archive_type").equals("OFF")
				&& m_settings.has("archive_serial_port")) {
			m_finder.findFromDevice(m_settings.get("archive_serial_port")).ifPresent(p -> m_portUsers.put(p, PortUser.PORT_USER_ARCHIVE));
		}

		if (m_settings.getBoolean("use_gps_device") && m_settings.has("gps_serial_port")) {
			m_finder.findFromDevice(m_settings.get("gps_serial_port")).ifPresent(p -> m_portUsers.put(p, PortUser.PORT_USER_GPS));
		}

		if (m_settings.has("pass_thru_mode") && m_settings.get("pass_thru_mode").equals("serial")) {
			m_finder.findFromDevice(m_settings.get("pass_thru_serial_port")).ifPresent(p -> m_portUsers.put(p, PortUser.PORT_USER_PASSTHRU));
		}

		// all other ports used for ptz (serial_port setting)
		for (CameraProfileData cp : (LinkedList<CameraProfileData>) (LinkedList) m_settings.camera_profiles) {
			if ((cp.enabled == 1) && (cp.ptz_enabled == 1) && (cp.type != null)) {
				if ("custom".equals(cp.type)) {
					try {
						// custom_ptz_settings is a JSON array of objects. A parse error or a
						// non-object entry stops the remaining entries of this profile and is only
						// logged.
						JSONArray ptzSettings = new JSONArray(cp.custom_ptz_settings);
						for (int i = 0; i < ptzSettings.length(); i++) {
							JSONObject ptzSetting = ptzSettings.optJSONObject(i);
							if (!ptzSetting.has("port")) {
								continue;
							}
							m_finder.findFromDevice(ptzSetting.optString("port", ""))
									.ifPresent(p -> m_portUsers.put(p, PortUser.PORT_USER_PTZ));
						}
					} catch (Exception e) {
						Slf4jLoggerManager.getSystemLogger().warn(
								"Couldn't read custom PTZ configuration of input [" + cp.name + "] for encoder: " + m_settings.get("encoder_name"));
					}

				} else {
					// Some PTZ types don't need a port
					if (cp.serial_port != null) {
						m_finder.findFromDevice(cp.serial_port).ifPresent(p -> m_portUsers.put(p, PortUser.PORT_USER_PTZ));
					}
				}
			}
		}
	}

	/**
	 * Get the set of available ports.
	 */
	public Set<String> getAvailablePorts() {
		return m_capabilities.getAvailablePorts().map(ports -> {
			Set<String> availablePorts = new HashSet<String>();
			for (int i = 0; i < ports.length(); i++) {
				// Ports without a name contribute an empty string.
				availablePorts.add(ports.optJSONObject(i).optString("name", ""));
			}
			return availablePorts;
		}).orElse(Collections.emptySet());
	}

	public Map<String, JSONObject> getAvailablePortsCapabillities() {
		return m_capabilities.getAvailablePorts().map(ports -> {
			Map<String, JSONObject> availablePortsCapabillities = new HashMap<String, JSONObject>();
			for (int i = 0; i < ports.length(); i++) {
				JSONObject jsonObject = ports.optJSONObject(i);
				// For duplicate port names, the last entry wins.
				availablePortsCapabillities.put(jsonObject.optString("name", ""), jsonObject);
			}
			return availablePortsCapabillities;
		}).orElse(Collections.emptyMap());
	}

	/**
	 * Get the port user (i.e. serial port utilization).
	 */
	public Optional<PortUser> getPortUser(String port) {
		return Optional.ofNullable(m_portUsers.get(port));
	}

	/**
	 * Check and see if we're using any port.
	 *
	 * @param port
	 * @return true if port in use
	 */
	public boolean isPortInUse(String port) {
		PortUser portUser = m_portUsers.get(port);
		if (portUser != null) {
			return true;
		}

		return false;
	}

	/**
	 * Check whether the port user may use the port.
	 *
	 * @param port
	 * @param portUser
	 * @return true if use is allowed
	 */
	public boolean canUsePort(String port, PortUser portUser) {

		// Make sure the port and port user are valid
		if ((port == null) || (portUser == null)) {
			return false;
		}

		// If there is no port list, then assume you can use it
		if (getAvailablePorts().isEmpty()) {
			// This returns before the user-type check, so any user passes when no ports are
			// listed.
			return true;
		}

		// Make sure the port is valid
		if (!getAvailablePorts().contains(port)) {
			// The match here is exact and case-sensitive, unlike the one in getValidPortUsers.
			return false;
		}

		// Make sure the user type is valid for this port
		if (!getValidPortUsers(port).contains(portUser)) {
			return false;
		}

		// If we're not using this port, then go with it
		if (!isPortInUse(port)) {
			return true;
		}

		// If the current user is the same type, then we're good
		Optional<PortUser> currentPortUser = getPortUser(port);
		if (currentPortUser.isPresent()) {
			if (currentPortUser.get().equals(portUser)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get valid users for a port.
	 *
	 * @param port
	 * @return a set of valid users for a port
	 */
	public Set<PortUser> getValidPortUsers(String port) {

		// A null port gives null rather than an empty set. canUsePort checks for null before
		// calling this.
		if (port == null) {
			return null;
		}

		Set<PortUser> portUsers = new HashSet<>();
		Optional<JSONArray> availablePortValus = m_capabilities.getAvailablePorts();
		if (availablePortValus.isPresent()) {
			JSONArray arr = availablePortValus.get();
			for (int i = 0; i < arr.length(); i++) {
				// Names are matched ignoring case and every matching entry contributes. Values are
				// PortUser descriptions, and unknown ones are dropped.
				if (StringUtils.equalsIgnoreCase(port, arr.optJSONObject(i).optString("name", ""))) {
					JSONArray values = arr.optJSONObject(i).optJSONArray("values");
					if (values != null) {
						for (int k = 0; k < values.length(); k++) {
							String value = values.optString(k, "");
							PortUser user = PortUser.parse(value);
							if (user != null) {
								portUsers.add(user);
							}
						}
					}
				}
			}
		}

		return portUsers;
	}

	/**
	 * Takes a device name, not a port name.
	 */
	public boolean hasPort(String deviceName) {
		return m_finder.findFromDevice(deviceName).isPresent();
	}

	public Optional<String> getPort(String deviceName) {
		return m_finder.findFromDevice(deviceName);
	}

}
