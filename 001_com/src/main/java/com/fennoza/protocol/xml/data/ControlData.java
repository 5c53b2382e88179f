/*
 * Holds the state of one control connection: identity, endpoints, idle and connection timing,
 * encryption, and flags for which auxiliary channels are open. Strings default to empty and
 * numeric fields to -200.
 */
package com.fennoza.protocol.xml.data;

import java.util.Objects;

public class ControlData {
	public String name = "";
	public String role = "";
	public String version = "";
	public String state = "";
	public String remote_address = "";
	public String local_address = "";
	public int idle_time = -200;
	@Deprecated
	public int connected_time = -200;
	public long connection_timestamp = -200;
	public String encryption = "";
	public String username = "";
	public String stream = "";
	public boolean hi_res_open = false;
	public boolean ptz_open = false;
	public boolean archive_open = false;
	public boolean pass_thru_open = false;
	public boolean update_open = false;

	/**
	 * Name, role, version, state and the two addresses compare ignoring case, while encryption,
	 * username and stream compare exactly through Objects.equals, so a case difference there makes
	 * the objects unequal. The int, long and boolean fields must match exactly.
	 */
	@Override
	public boolean equals(Object arg) {
		ControlData data = (ControlData) arg;

		if(!name.equalsIgnoreCase(data.name)) return false;
		if(!role.equalsIgnoreCase(data.role)) return false;
		if(!version.equalsIgnoreCase(data.version)) return false;
		if(!state.equalsIgnoreCase(data.state)) return false;
		if(!remote_address.equalsIgnoreCase(data.remote_address)) return false;
		if(!local_address.equalsIgnoreCase(data.local_address)) return false;
		if(idle_time != data.idle_time) return false;
		if(connected_time != data.connected_time) return false;
		if(connection_timestamp != data.connection_timestamp) return false;
		if(!Objects.equals(encryption, data.encryption)) return false;
		if(!Objects.equals(username, data.username)) return false;
		if(!Objects.equals(stream, data.stream)) return false;
		if(hi_res_open != data.hi_res_open) return false;
		if(ptz_open != data.ptz_open) return false;
		if(archive_open != data.archive_open) return false;
		if(pass_thru_open != data.pass_thru_open) return false;
		if(update_open != data.update_open) return false;

		return true;
	}
}
