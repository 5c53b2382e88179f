package com.fennoza.protocol;

import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;

/**
 * Utility functions used on Channels. Mainly for use during secure channel
 * setup
 */
public class SecureChannelUtils {

	/**
	 * Used on the client (device) side of a connection to secure the channel
	 * 
	 * @param chan
	 * @throws IOException
	 * @throws NegotiationException
	 */
	public static void secureClientChannel(Channel chan)
			throws IOException, NegotiationException {
		// Checks run in order (connected, uses security, not yet secure) and each failure throws
		// before anything is read. Each call handles one incoming message, so completing setup
		// takes repeated calls until an EncryptChannel command arrives.
		if (!chan.isConnected()) {
			throw new IOException("Channel is not connected");
		}
		if (!chan.isUsingSecurity()) {
			throw new IOException("Channel is non-securable.");
		}
		if (chan.isSecure()) {
			throw new IOException("Channel is already setup");
		}

		// Negotiate SA on channel
		chan.doRead(chan);
		// Only one read is parsed, and only the first protocol unit from it is used. The server's
		// negotiation offer (key and signature) is larger than 1 KiB, so the buffer takes 16 KiB.
		byte[] bytes = new byte[16384];
		int read = chan.readBytes(bytes);
		XMLProcessor proc = new XMLProcessor();
		Message msg = null;
		try {
			proc.parseBytes(bytes, 0, read);
			ProtocolUnit unit = proc.getNext();
			// A unit that is not a Message leaves msg null, so the method returns without sending
			// anything.
			if (unit instanceof Message) {
				msg = (Message) unit;
				msg.createCommand();
			}
		} catch (ParseException e) {
			throw new IOException("Failed to parse a response");
		}

		// Was there a command?
		if (msg != null && msg.getCommand() != null) {
			// Negotiate a new SA
			if (msg.getCommand() instanceof SANegotiation) {
				Slf4jLoggerManager.getSystemLogger().debug(
						"SANegotiation command received");
				SANegotiation san = (SANegotiation) msg.getCommand();
				SANegotiation rsp = chan.getCryptoManager().negotiateMessage(
						san);
				// null implies we're done negotiating
				if (rsp == null) {
					// Send an empty negotiation response to the server
					int sa_id = san.getSAID();
					// The reply carries only the SA id taken from the received command.
					rsp = new SANegotiation();
					rsp.setSAID(sa_id);
					String rsp_str = new Response(rsp, "", "").createResponse();
					chan.sendBytes(rsp_str.getBytes());
					chan.doWrite(chan);
				} else {
					// Send any response back to the server
					String rsp_str = new Response(rsp, "", "").createResponse();
					chan.sendBytes(rsp_str.getBytes());
					chan.doWrite(chan);
				}
			}
			// Secure the channel with the very last command
			else if (msg.getCommand() instanceof EncryptChannel) {
				Slf4jLoggerManager.getSystemLogger().debug(
						"EncryptChannel command received");
				EncryptChannel ec = (EncryptChannel) msg.getCommand();
				// The server sends no ack after the client's last tuple: encrypt_channel is that ack,
				// and it moves an SA still waiting for it to ready.
				SecurityAssociation sa = chan.getCryptoManager().getSA(ec.getSAID());
				if (sa != null && !sa.isReady()) {
					sa.negotiate(new SANegotiation());
				}
				// The SA named by the command becomes active before the acknowledgement is
				// written.
				chan.getCryptoManager().setActiveSA(ec.getSAID());
				String rsp_str = new Response(ec, "", "").createResponse();
				chan.sendBytes(rsp_str.getBytes());
				chan.doWrite(chan);
				Slf4jLoggerManager.getSystemLogger().debug(
						"Successfully secured Channel");
			} else {
				throw new IOException(
						"Got unknown message while securing stream: "
								+ msg.getCommand());
			}
		}
	}
}
