/*
 * Works out which feature occupies each serial and USB port of an encoder, from its settings and
 * capabilities, and answers whether a port is free or may be given to a feature. The constructor
 * fills the five port-user strings once, and every query reads those strings. Port names are first
 * normalised by getPhysicalPortName and then routed to the matching per-port getter. Supported
 * ports and users are returned as semicolon-joined strings, and an empty user string means the
 * port is free.
 */
package com.fennoza.server.webservices.data;

import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;

import java.util.LinkedList;

public class PortInterrogator {
	public static final String  PORT_USB						= "USB";
	public static final String  PORT_RS232						= "RS232";
	public static final String  PORT_RS422_RS485				= "RS422-RS485";
	public static final String  PORT_RS232_2					= "RS232-2";
	public static final String  PORT_RS422_RS485_2				= "RS422-RS485-2";
	public static final String  PORT_MODEM						= "MODEM";
	
	public static final String	PORT_USER_ALARM_SENSOR			= "Alarm Sensor";
	public static final String	PORT_USER_ARCHIVE				= "Archive";
	public static final String	PORT_USER_GPS					= "GPS";
	public static final String	PORT_USER_PASSTHRU				= "Pass-thru";
	public static final String	PORT_USER_PTZ					= "PTZ";
	public static final String	PORT_USER_SERIAL_CONSOLE		= "Serial Console";
	public static final String	PORT_USER_VIDEO_SWITCHER		= "Video Switcher";
	
	private EncoderSettings					m_settings						= null;
	private EncoderCapabilities				m_capabilities					= null;
	
	/**
	 * Each holds the name of the feature using that port, or "" when the port is free; only the
	 * constructor assigns them.
	 */
	private String							m_rs232_port_user				= "";
	private String							m_rs422_rs485_port_user			= "";
	private String							m_usb_port_user					= "";
	private String							m_rs232_port_2_user				= "";
	private String							m_rs422_rs485_port_2_user		= "";
	
	
	/**
	 * Settings and caps are used straight away, so both must be non-null. The blocks run in a
	 * fixed order and each may overwrite a port set earlier, so the last matching feature wins: a
	 * serial console on RS232 is replaced by archive, GPS, pass-thru or PTZ there.
	 */
	public PortInterrogator(EncoderSettings settings, EncoderCapabilities caps) {
		m_settings		= settings;
		m_capabilities	= caps;
	
		if (m_settings.getBoolean("use_serial_console")) {
			m_rs232_port_user = PORT_USER_SERIAL_CONSOLE;
		}
		
		if (m_capabilities.isOxna() && m_settings.getBoolean("serialalarm_enabled")) {	// oxna uses rs232 port 2 for the alarm sensor
			m_rs232_port_2_user = PORT_USER_ALARM_SENSOR;
		}
		
		// Archive claims a port only when the encoder has no integrated archive and archive_type
		// exists and is not "OFF"; any archive_serial_port other than RS232, RS422 or RS485 claims
		// nothing.
		if (!m_capabilities.hasIntegratedArchive() && m_settings.has("archive_type") && !m_settings.getString("archive_type").equals("OFF")) {
			if (m_settings.has("archive_serial_port")) {
				String archive_port = m_settings.getString("archive_serial_port");
				if (archive_port.equals(PORT_RS232)) {
					m_rs232_port_user = PORT_USER_ARCHIVE;
				} else if (archive_port.equals("RS422") || archive_port.equals("RS485")) {	// for port users, RS422 and RS485 are the same
					m_rs422_rs485_port_user = PORT_USER_ARCHIVE;
				}
			}
		}
		
		// Any gps_serial_port value other than RS232 or MODEM, such as "USB", is recorded as a USB
		// user.
		if (m_settings.getBoolean("use_gps_device") && m_settings.has("gps_serial_port")) {
			String gps_port = m_settings.getString("gps_serial_port");
			if (!m_capabilities.isBarra()) {											// Barra never uses the gps port
				if (gps_port.equals(PORT_RS232)) {
					if (m_capabilities.isOxna()) {
						m_rs232_port_2_user = PORT_USER_GPS;							// oxna uses port 2
					} else {
						m_rs232_port_user = PORT_USER_GPS;
					}
				} else if (!gps_port.equals(PORT_MODEM)) {								// modem is not tracked as a port user
					m_usb_port_user = PORT_USER_GPS;
				}
			}
		}
		
		// Both RS422 and RS485 fall into the shared RS422-RS485 slot; other port names claim
		// nothing.
		if (m_settings.has("pass_thru_mode") && m_settings.getString("pass_thru_mode").equals("serial")) {
			String pass_thru_port = m_settings.getString("pass_thru_serial_port");
			if (pass_thru_port.equals(PORT_RS232)) {
				m_rs232_port_user = PORT_USER_PASSTHRU;
			} else if (pass_thru_port.equals("RS422") || pass_thru_port.equals("RS485")) {
				m_rs422_rs485_port_user = PORT_USER_PASSTHRU;
			}
		}
		
		// camera_profiles is raw-cast to a CameraProfileData list. PTZ-enabled profiles are
		// applied in list order, so a later profile naming the same port overwrites an earlier
		// one. Profiles with a null or unrecognised serial_port claim nothing.
		for (CameraProfileData cpd : (LinkedList<CameraProfileData>) (LinkedList) m_settings.camera_profiles) {
			if (cpd.ptz_enabled != 0) {
				if (cpd.serial_port != null) {
					if (cpd.serial_port.equals(PORT_RS232)) {
						m_rs232_port_user = PORT_USER_PTZ;
					} else if (cpd.serial_port.equals("RS422") || cpd.serial_port.equals("RS485") || cpd.serial_port.equals("RS232B")) {
						m_rs422_rs485_port_user = PORT_USER_PTZ;
					} else if (cpd.serial_port.equals("RS422-2") || cpd.serial_port.equals("RS485-2")) {
						m_rs422_rs485_port_2_user = PORT_USER_PTZ;
					} else if (cpd.serial_port.equals(PORT_USB)) {
						m_usb_port_user = PORT_USER_PTZ;
					}
				}
			}
		}
	}
	
	/**
	 * An empty result tells canUsePort to skip all checks. The mobile and Windows tests come
	 * before the model tests, so those encoders get "" whatever their model.
	 */
	public String getAvailablePorts() {
		if (m_settings != null && m_capabilities != null) {
			if (m_capabilities.isMobileEncoder()) {
				return "";
			} else if (m_capabilities.isWindowsEncoder()) {
				return "";
			} else if (m_capabilities.isVatersay() || m_capabilities.isBarra()) {
				return PORT_RS232 + ";" + PORT_RS422_RS485 + ";" + PORT_USB + ";" + PORT_MODEM;
			} else if (m_capabilities.isAtLeastJuraVersion()) {
				String ports = PORT_RS232 + ";" + PORT_RS422_RS485 + ";" + PORT_USB;
				if (m_capabilities.isOxna()) {
					ports = ports + ";" + PORT_RS232_2 + ";" + PORT_RS422_RS485_2;
				}
				return ports;
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * The Vatersay/Barra list leaves out Archive, Serial Console and Video Switcher.
	 */
	public String getAvailableUsers() {
		if (m_capabilities.isVatersay() || m_capabilities.isBarra()) {
			return PORT_USER_ALARM_SENSOR + ";" + PORT_USER_PASSTHRU + ";" + PORT_USER_PTZ + ";" + PORT_USER_GPS;
		} else {
			return PORT_USER_ALARM_SENSOR + ";" + PORT_USER_ARCHIVE + ";" + PORT_USER_GPS + ";" + PORT_USER_PASSTHRU + ";" + PORT_USER_PTZ + ";" + PORT_USER_SERIAL_CONSOLE + ";" + PORT_USER_VIDEO_SWITCHER;
		}
	}
	
	public String getRS232PortUser() {
		return m_rs232_port_user;
	}
	
	public boolean isRS232PortInUse() {
		if (!m_rs232_port_user.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getRS232Port2User() {
		return m_rs232_port_2_user;
	}
	
	public boolean isRS232Port2InUse() {
		if (!m_rs232_port_2_user.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getRS422RS485PortUser() {
		return m_rs422_rs485_port_user;
	}
	
	public boolean isRS422RS485PortInUse() {
		if (!m_rs422_rs485_port_user.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getRS422RS485Port2User() {
		return m_rs422_rs485_port_2_user;
	}
	
	public boolean isRS422RS485Port2InUse() {
		if (!m_rs422_rs485_port_2_user.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getUSBPortUser() {
		return m_usb_port_user;
	}
	
	public boolean isUSBPortInUse() {
		if (!m_usb_port_user.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Logical names are accepted because they are normalised first, e.g. "RS485-2" reads the
	 * RS422-RS485-2 user on a model other than Vatersay or Barra; unknown names such as MODEM give
	 * "".
	 */
	public String getPortUser(String port) {
		if (port == null) {
			return "";
		}
		
		String converted_port = getPhysicalPortName(port);
		if (converted_port.equals(PORT_RS232)) {
			return getRS232PortUser();
		} else if (converted_port.equals(PORT_RS232_2)) {
			return getRS232Port2User();
		} else if (converted_port.equals(PORT_RS422_RS485)) {
			return getRS422RS485PortUser();
		} else if (converted_port.equals(PORT_RS422_RS485_2)) {
			return getRS422RS485Port2User();
		} else if (converted_port.equals(PORT_USB)) {
			return getUSBPortUser();
		} else {
			return "";
		}
	}
	
	public boolean isPortInUse(String port) {
		if (port == null) {
			return false;
		}
		
		String converted_port = getPhysicalPortName(port);
		if (converted_port.equals(PORT_RS232)) {
			return isRS232PortInUse();
		} else if (converted_port.equals(PORT_RS232_2)) {
			return isRS232Port2InUse();
		} else if (converted_port.equals(PORT_RS422_RS485)) {
			return isRS422RS485PortInUse();
		} else if (converted_port.equals(PORT_RS422_RS485_2)) {
			return isRS422RS485Port2InUse();
		} else if (converted_port.equals(PORT_USB)) {
			return isUSBPortInUse();
		} else {
			return false;
		}
	}
	
	/**
	 * The checks run in order: the port list exists, the port is listed, the user is listed, then
	 * the port is free or already held by this same user. Both lists are tested with
	 * String.contains, which is a substring match on the joined string. Example:
	 * canUsePort("RS485", "PTZ") on a Jura-or-later encoder that is not Vatersay or Barra, with
	 * RS422-RS485 held by "PTZ": the port becomes "RS422-RS485", which is listed, PTZ is listed,
	 * the port is in use by PTZ, so the result is true.
	 */
	public boolean canUsePort(String port, String user) {
		if (port == null || user == null) {
			return false;
		}
		
		if (getAvailablePorts().isEmpty()) {
			return true;	// no port list, nothing to check
		}
		
		String converted_port = getPhysicalPortName(port);
		
		// port must be supported
		if (!getAvailablePorts().contains(converted_port)) {
			return false;
		}
		
		// user must be supported
		if (!getAvailableUsers().contains(user)) {
			return false;
		}
		
		// is the port free to use?
		if (!isPortInUse(converted_port)) {
			return true;	// port is free
		}
		
		// port is in use, valid only if using it
		if (getPortUser(converted_port).equals(user)) {
			return true;	// we are using it, we can use it
		}
		
		return false;
	}
	
	/**
	 * The port is compared as given, without getPhysicalPortName, so only the canonical names
	 * defined above match. Example: RS232 on a Jura-or-later, non-Oxna, non-Vatersay, non-Barra
	 * encoder yields "Pass-thru;PTZ;Archive;GPS".
	 */
	public String getValidPortUsers(String port) {
		if (port == null) {
			return "";
		}
		
		if (port.equals(PORT_RS232)) {
			String users = "";
			if (m_capabilities.isAtLeastJuraVersion()) {
				users = users + PORT_USER_PASSTHRU + ";" + PORT_USER_PTZ;
			}
			if (!m_capabilities.isOxna()) {
				users = users + ";" + PORT_USER_ARCHIVE + ";" + PORT_USER_GPS;
			}
			if (m_capabilities.isVatersay() || m_capabilities.isBarra()) {
				// This assignment replaces everything built above, so Vatersay and Barra allow
				// only PTZ on RS232.
				users = PORT_USER_PTZ;
			}
			return users;
		}
		
		if (port.equals(PORT_RS422_RS485)) {
			String users = "";
			if (m_capabilities.isAtLeastJuraVersion()) {
				users = users + PORT_USER_ARCHIVE + ";" + PORT_USER_PASSTHRU + ";" + PORT_USER_PTZ;
			}
			return users;
		}
		
		if (port.equals(PORT_USB)) {
			String users = "";
			if (m_capabilities.isVatersay()) {
				users = users + PORT_USER_GPS + ";" + PORT_USER_PTZ;
			} else if (m_capabilities.isBarra()) {
				users = users + PORT_USER_PTZ;
			} else if (m_capabilities.isAtLeastJuraVersion()) {
				users = users + PORT_USER_GPS;
			}
			return users;
		}
		
		if (port.equals(PORT_RS232_2)) {
			String users = "";
			if (m_capabilities.isOxna()) {
				users = users + PORT_USER_ALARM_SENSOR + ";" + PORT_USER_GPS;
			}
			if (m_capabilities.isVatersay()) {
				// On Vatersay this assignment replaces the Oxna list instead of adding to it.
				users = PORT_USER_PASSTHRU + ";" + PORT_USER_ALARM_SENSOR;
			}
			return users;
		}
		
		if (port.equals(PORT_RS422_RS485_2)) {
			String users = "";
			if (m_capabilities.isOxna()) {
				users = users + PORT_USER_PTZ;
			}
			return users;
		}
		
		return "";
	}
	
	/**
	 * On Vatersay and Barra only RS232B, RS422 and RS485 are remapped, to RS422-RS485, and the
	 * "-2" names pass through unchanged. Other models map RS422/RS485 and their "-2" forms to the
	 * two RS422-RS485 ports. Null or empty input gives "".
	 */
	public String getPhysicalPortName(String port) {
		if (port == null || port.isEmpty()) {
			return "";
		}
		
		if (m_capabilities.isVatersay() || m_capabilities.isBarra()) {
			if (port.equals("RS232B") || port.equals("RS422") || port.equals("RS485")) {
				return PORT_RS422_RS485;
			} else {
				return port;
			}
		}
		
		if (port.equals("RS422")) {
			return PORT_RS422_RS485;
		}
		
		if (port.equals("RS485")) {
			return PORT_RS422_RS485;
		}
		
		if (port.equals("RS422-2")) {
			return PORT_RS422_RS485_2;
		}
		
		if (port.equals("RS485-2")) {
			return PORT_RS422_RS485_2;
		}
		
		return port;
	}
}
