package com.fennoza.server.protocol.evp;

import com.fennoza.protocol.BufferPool;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.udp.RUDPChannel;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.server.connector.ConnectionManager$Connection;
import com.fennoza.server.protocol.evp.udp.EVRUDPDataChannel;
import com.fennoza.server.session.Session$Type;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Connection whose datagrams drive an RUDP handshake. Once the channel is set up, it creates the
 * control or data session.
 */
class EV_UDPConnectionManager$RUDPConnection extends ConnectionManager$Connection {
	public RUDPChannel channel = null;
final EV_UDPConnectionManager connectionManager;

	EV_UDPConnectionManager$RUDPConnection(EV_UDPConnectionManager connectionManager) {
		super(connectionManager);
		this.connectionManager = connectionManager;
	}

    /**
     * Flushes everything the RUDP channel has ready to the write thread, each packet in its own
     * pooled buffer. A write IOException is logged and the pending packets are still drained.
     */
    public void sendPackets(SocketAddress addr) {
        try {
            channel.doWrite(channel);
        } catch( IOException ioe ) {
            Slf4jLoggerManager.getSystemLogger().info( "IOException when writing to RUDP channel", ioe);
        }

        Packet pkt;
        while( (pkt = channel.getNextToSend()) != null ) {

            // Handling an RUDP (Data Channel) packet
            ByteBuffer buff = BufferPool.instance().getFromPool();
            pkt.getPacketBytes(buff); // convert
            connectionManager.sendPacket(buff, addr);
        }
    }

    public void processBuff(ByteBuffer buff, SocketAddress addr) {
		// Then process the packet, this may generate a response packet
		channel.processBuffer(buff, addr);
		// The buffer goes back to the pool here, so callers must not use it afterwards.
		BufferPool.instance().returnToPool(buff);

		boolean active = channel.isSetup();

		// if now active create the EVP session for processing
		// commands read from the socket
		if( active && session == null ) {

			if( token.getType()== Session$Type.CONTROL ) {

				XMLProcessor proc = new XMLProcessor();

				connectionManager.readXML(channel, proc, this);

				// readXML may leave the session unset, so it is checked before use.
				if( session != null ) {
					((com.fennoza.server.protocol.evp.EVPControlSession)session).setSocketController(connectionManager, addr);
					((com.fennoza.server.protocol.evp.EVPControlSession)session).getControlData().remote_address = addr.toString();
				}

			} else {
				EVRUDPDataChannel chan = new EVRUDPDataChannel(this.token.getConnectionID(), channel, addr);
				chan.setSocketController(connectionManager);
				session = chan;
				session.setState(2);
			}
		}

		// Handling an RUDP (control channel) packet
		sendPackets(addr);
	}
}
