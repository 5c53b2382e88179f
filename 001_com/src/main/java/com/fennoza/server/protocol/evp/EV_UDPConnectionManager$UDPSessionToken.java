package com.fennoza.server.protocol.evp;

import com.fennoza.protocol.Protocol;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.session.Session$Type;
import com.fennoza.server.session.SessionToken;

/**
 * Session token that also remembers the highest registration sequence number accepted for it.
 */
class EV_UDPConnectionManager$UDPSessionToken extends SessionToken {

	    /**
	     * Starts at -1 so a first registration with sequence 0 is accepted.
	     */
	    private int m_last_reg_packet_sequence = -1;

		public int getLastRegPacketSequence() {
			return m_last_reg_packet_sequence;
		}

	public EV_UDPConnectionManager$UDPSessionToken(ConnectionID conn_id, Session$Type session_type, Protocol protocol, int port) {
	    super(conn_id, session_type, protocol, port);
	}

	public void setLastRegPacketSequence(int lastSequence) {
    		m_last_reg_packet_sequence = lastSequence;
		}
}
