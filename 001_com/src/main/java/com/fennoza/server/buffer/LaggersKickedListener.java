/*
 * Callback handed to each newly created packet buffer, taking a set of connection ids.
 */
package com.fennoza.server.buffer;

import com.fennoza.server.protocol.id.ConnectionID;

import java.util.Set;

public interface LaggersKickedListener {
	
	public void laggersKicked(Set<ConnectionID> connections);

}
