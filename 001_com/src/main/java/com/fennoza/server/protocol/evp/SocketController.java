/*
 * Sends byte buffers to socket addresses, either normally or with priority, closes the session at
 * an address, and repairs a session given two addresses.
 */
package com.fennoza.server.protocol.evp;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public interface SocketController {
    public void sendPacket(ByteBuffer buffer, SocketAddress dest);
    public void sendPriorityPacket(ByteBuffer buffer, SocketAddress dest);
    public void closeSession(SocketAddress address);
    public void repairSession(SocketAddress db_disconnected, SocketAddress mess_reconnected);
}
