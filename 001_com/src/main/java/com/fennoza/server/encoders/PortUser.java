/*
 * Kinds of feature that can claim a serial port; parse matches the display description rather than
 * the constant name, ignoring case, and returns null for null or unknown text.
 */
package com.fennoza.server.encoders;

/**
 *
 *	PortUser enum keeps track of the serial port users.
 *
 *
 */
public enum PortUser {
	PORT_USER_ALARM_SENSOR("Alarm Sensor"),
	PORT_USER_ARCHIVE("Archive"),
	PORT_USER_GPS("GPS"),
	PORT_USER_PASSTHRU("Pass-thru"),
	PORT_USER_PTZ("PTZ"),
	PORT_USER_SERIAL_CONSOLE("Serial Console"),
	PORT_USER_VIDEO_SWITCHER("Video Switcher");

	private final String m_desc;

	PortUser(String desc) {
		m_desc = desc;
	}

	public final String getDesc() {
		return m_desc;
	}

	public static PortUser parse(String str) {
		for (PortUser portUser : values()) {
			if (portUser.m_desc.equalsIgnoreCase(str)) {
				return portUser;
			}
		}
		return null;
	}

}
