package com.fennoza.server.protocol.evp;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * One datagram waiting for the write thread: a pooled buffer, its destination, and the time it was
 * queued in milliseconds.
 */
public class EV_UDPConnectionManager$SendQueueEntry {
public ByteBuffer buff = null;
	    public SocketAddress remote_addr = null;
        public long time_added;
final EV_UDPConnectionManager connectionManager;

	public EV_UDPConnectionManager$SendQueueEntry(EV_UDPConnectionManager connectionManager, ByteBuffer buff, SocketAddress addr) {
		this.connectionManager = connectionManager;
		this.buff = null;
		this.remote_addr = null;
		this.buff = buff;
		this.remote_addr = addr;
		time_added = System.currentTimeMillis();
	}
}
