/*
 * Describes one connection: its identity, endpoints, timing, bandwidth and byte counters. It can
 * link to further ConnectionData records for related PTZ, pass-through and high-resolution
 * channels. Strings start empty and numbers start at -200, which serves as the unset value.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.io.Serializable;
import java.util.Objects;

public class ConnectionData implements Serializable {
	public String name = new String();
	public String username = new String();
	public String role = new String();
	public String state = new String();
	public String transport = new String();
	public String remote_address = new String();
	public int remote_port = -200;
	public String local_address = new String();
	public int local_port = -200;
	@Deprecated
	public int connected_time = -200;
	public long connection_timestamp = -200;
	public int inc_bw = -200;
	public int out_bw = -200;
	public long total_sent = -200;
	public long total_rcvd = -200;
	public String encryption = new String();
	public String encryption_friendly = new String();
	public String associated_stream = new String();
	public RBACPrincipal owner = null;
	/**
	 * These linked channel records take no part in equals or hashCode.
	 */
	public ConnectionData ptz_channel = null;
	public ConnectionData passthru_channel = null;
	public ConnectionData hires_channel = null;

	/**
	 * Hashes only name, username, role and state, a subset of what equals compares.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, username, role, state);
	}

	/**
	 * Null-safe equality: two nulls match, exactly one null does not.
	 */
	private boolean equals(Object o1, Object o2) {
		if(o1 == null && o2 == null) return true;
		if(o1 == null || o2 == null) return false;

		return o1.equals(o2);
	}

	/**
	 * Strings compare ignoring case and numbers compare exactly. owner goes through the null-safe
	 * helper, and any non-ConnectionData argument, null included, gives false.
	 * encryption_friendly, associated_stream and the linked channels are not compared.
	 */
	@Override
    public boolean equals(Object arg) {
		boolean res = false;
		if(arg instanceof ConnectionData) {
		    ConnectionData data = (ConnectionData) arg;
		    res = name.equalsIgnoreCase(data.name) && username.equalsIgnoreCase(data.username) && 
			   role.equalsIgnoreCase(data.role) && state.equalsIgnoreCase(data.state) && 
			   transport.equalsIgnoreCase(data.transport) && local_address.equalsIgnoreCase(data.local_address) && 
			   local_port == data.local_port && remote_address.equalsIgnoreCase(data.remote_address) && 
			   remote_port == data.remote_port && connected_time == data.connected_time && 
			   connection_timestamp == data.connection_timestamp && inc_bw == data.inc_bw && 
			   out_bw == data.out_bw && total_sent == data.total_sent && total_rcvd == data.total_rcvd &&
			   encryption.equalsIgnoreCase(data.encryption) && equals(owner, data.owner);
		}

		return res;
    }
}
