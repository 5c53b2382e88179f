/*
 * Represents, on this node, a control session that actually lives on another cluster node, so the
 * controller can drive it like a local client. It never touches a channel: each outbound action is
 * built as a protocol command or event and given to m_controller.routeMessage or routeEvent,
 * addressed to the remote session name. Responses come back through handleResponse, which parses
 * them and passes them on to processResponse; the open-stream and SA-negotiation handlers here
 * then update the shared StreamStateManager singleton, keyed by session id or by StreamID. Most
 * channel, timer, keep-alive and closing hooks have empty bodies.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.DropStream;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.OpenStream;
import com.fennoza.protocol.xml.commands.RepairStream;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.protocol.xml.events.Status;
import com.fennoza.protocol.xml.events.StreamError;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.crypto.SATimeOutEvent;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session.Type;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.channels.SelectableChannel;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import lombok.SneakyThrows;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import java.io.IOException;
import com.fasterxml.jackson.core.JsonProcessingException;

public class RemoteControlSession extends ControlSession
{
	/**
	 * Session name on the remote node; every message and event this class routes is addressed to
	 * it.
	 */
	private final String m_remote_session_name;
	/**
	 * Remote numeric session id, used by resolveName to look up the remote session's current name.
	 */
	private final int m_remote_id;
	/**
	 * Count of failed opens over UDP-family transports, shared by all streams of this session;
	 * reset to 0 on any successful open or when the limit is reached.
	 */
	private int m_failed_udp_opens;
	/**
	 * Server UUID taken from the cluster Session; it is only assigned in the constructor and is
	 * read through getParentNode.
	 */
	private UUID m_parent_node;

	public RemoteControlSession(LoginManager loginManager, PrincipalManagementProvider principalManagementProvider, AccessControlProvider accessControlProvider, ControllerInterface controller, Session s, PolicyManager policyManager, PublicKeysDelegate publicKeysDelegate)
	{
		super(loginManager, principalManagementProvider, accessControlProvider, policyManager, publicKeysDelegate);


		m_controller = controller;
		// The local ControlID name gets a " [REMOTE]" suffix (for example "cam1" becomes "cam1
		// [REMOTE]"), while the unsuffixed name is kept separately for routing.
		m_id = new ControlID(s.sessionName + " [REMOTE]", "monitor", "1.0", 60000, null);
		m_id.addMetaData("internal:server");
		m_id.setSecure(s.secure);
		m_remote_session_name = s.sessionName;
		m_remote_id = s.sessionId;
		m_parent_node = s.server;

		setLicence(null);
		// If no principal matches the name, the session runs as RBACPrincipal.SYSTEM;
		// doOpenStream's viewer_timeout policy lookup uses this principal.
		setPrincipal(principalManagementProvider.getPrincipal(s.principalName).orElse(RBACPrincipal.SYSTEM));
	}

	@Override
	public void handleMessage(Message message) throws IOException, SystemEventProcessException
	{
		try
		{
			message.createCommand();
			processMessage(message);
		}
		catch (ParseException e)
		{
			m_sys_log.warn("Could not parse message: " + message.getCommandName());
		}
	}

	@Override
	public void handleResponse(Response response) throws IOException
	{
		try
		{
			response.createCommand();
			processResponse(response);
		}
		catch (ParseException e)
		{
			m_sys_log.warn("Could not parse response: " + response.getCommandName());
		}
	}

	@Override
	public void handleEvent(EventWrapper wrapper)
	{
	}

	@Override
	public Protocol getPreferredVideoProtocol()
	{
		return null;
	}

	@Override
	public Protocol getPreferredDataProtocol()
	{
		return null;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public long getLastReadTime()
	{
		return System.currentTimeMillis();
	}

	@Override
	public long getLastSendTime()
	{
		return System.currentTimeMillis();
	}

	@Override
	public void openStream(SessionToken token)
	{
	    switch (getState()) {
	        case UNAUTHENTICATED_STATE:
	            m_sys_log.warn("Couldn't open stream: \"" + token.getName() + "\" for client: \"" + token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() + "\". As the client isn't authenticated.");
	            break;
	        case ERROR_STATE:
	            m_sys_log.warn("Couldn't open stream: \"" + token.getName() + "\" for client: \"" + token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() + "\". As the client is in the error state.");
	            break;
	        default:
	            m_sys_log.info("Opening stream: '" + token.getName() + "' for client: '" + token.getOwner().getName() + "' using session token: '" + token.getIDNumber() + "' protocol: '" + token.getProtocol() + "'");
	            OpenStream cmd = new OpenStream();
	            doOpenStream(token, cmd);
	            break;
	    }
	}

	/**
	 * Fills cmd from the token and routes it to the remote session; an unknown stream type or
	 * protocol logs a warning and returns before anything is sent. RepairStream is passed in here
	 * too, so it must be an OpenStream subtype.
	 */
	private void doOpenStream(SessionToken token, OpenStream cmd)
	{
		// Determine stream type
		String type;
		switch (token.getType())
		{
		    case VIDEO_RECVR:
		    case VIDEO_SENDER:
		        type = "video";
		        break;
		    case DATA_CHANNEL:
		        type = "data";
		        break;
		    default:
		        m_sys_log.warn("Cannot open stream because we dont recognise the type: " + token.getType());
		        return;
		}
		cmd.setStreamName(token.getName());
		cmd.setStreamType(type);
		cmd.setSessionID(token.getIDNumber());
		// On a cluster-capable node, addresses are "remote_ip,internal_ip" joined by a comma, e.g.
		// properties "A" and "B" give "A,B".
		if (Boolean.parseBoolean(Configuration.getProperty("cluster_capable")))
		{

			String addresss = StringUtils.join(Arrays.asList(Configuration.getProperty("remote_ip"), Configuration.getProperty("internal_ip")), ",");
			cmd.setAddresses(addresss);
			// Compatibility mode also sets a single address: the first comma-separated entry of
			// remote_ip, trimmed, so " A , B" yields "A".
			if (Boolean.parseBoolean(Configuration.getProperty("client_compatibility_mode")))
			{
				addresss = Configuration.getProperty("remote_ip").split(",")[0].trim();
				cmd.setAddresss(addresss);
			}
		}

		if (token.getType() == Type.VIDEO_SENDER)
		{
			// Viewer timeout is only set for VIDEO_SENDER streams and defaults to 0 when the
			// policy has no value.
			long view_timeout = policyManager.getEffectivePolicyElement(PolicyType.CLIENT_SECURITY_POLICY, getPrincipal(), "viewer_timeout", Long.class, 0l);
			cmd.setViewerTimeout(view_timeout);
		}

		// Set protocol specific information
		if (token.getProtocol() == Protocol.EV_UDP || token.getProtocol() == Protocol.UDP)
		{
			// Plain and EV variants share one transport string ("udp" here, "tcp" below); the
			// protocol enum itself is not sent.
			cmd.setTransport("udp");
			cmd.setPortNumber(token.getPort());
		}
		else if (token.getProtocol() == Protocol.EV_IP_RADIO)
		{
			cmd.setTransport("ip_radio");
			cmd.setPortNumber(token.getPort());
		}
		else if (token.getProtocol() == Protocol.EV_TCP || token.getProtocol() == Protocol.TCP)
		{
			cmd.setTransport("tcp");
			cmd.setPortNumber(token.getPort());
		}
		else if (token.getProtocol() == Protocol.EV_RUDP)
		{
			cmd.setTransport("rudp");
			cmd.setPortNumber(token.getPort());
		}
		else if (token.getProtocol() == Protocol.EV_MULTICAST)
		{
			cmd.setTransport("multicast");
			cmd.setPortNumber(token.getPort());
			// Multicast is the only transport that also carries a group in addition to the port.
			cmd.setMulticastGroup(token.getMulticastGroup());
		}
		else
		{
			m_sys_log.warn("Cannot open stream because we dont recognise the protocol: " + token.getProtocol());
			return;
		}

		// Reached only when both the type and the protocol were recognised.
		m_controller.routeMessage(new Message(cmd, m_remote_session_name, ""));
	}

	@Override
	public void repairStream(SessionToken token)
	{
	    switch (getState()) {
	        case UNAUTHENTICATED_STATE:
	            m_sys_log.warn("Couldn't repair stream: \"" + token.getName() + "\" for client: \"" + token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() + "\". As the client isn't authenticated.");
	            break;
	        case ERROR_STATE:
	            m_sys_log.warn("Couldn't repair stream: \"" + token.getName() + "\" for client: \"" + token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() + "\". As the client is in the error state.");
	            break;
	        default:
	            m_sys_log.info("Repairing stream: \"" + token.getName() + "\" for client: \"" + token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() + "\"");
	            RepairStream cmd = new RepairStream();
	            doOpenStream(token, cmd);
	            break;
	    }
	}

	@Override
	public void prepareForClosing()
	{

	}

	@Override
	public ControlData getControlData()
	{
		return null;
	}

	@Override
	protected void authComplete(Authenticate authCmd)
	{

	}

	@Override
	protected void authFailed()
	{

	}

	@Override
	protected void processOpenStreamResponse(final@NotNull Response response)
	{
	    // Guards against responses that arrive before the constructor has set the controller and
	    // id.
	    if (m_controller == null || m_id == null)  {
	        Slf4jLoggerManager.getSystemLogger().warn("Session received an OpenStream response before it was initialised. Ignoring it.");
	        return;
	    }
		// get open stream command from response
		OpenStream cmd = (OpenStream) response.getCommand();

		if (cmd == null)
		{
		    Slf4jLoggerManager.getSystemLogger().warn("OpenStream response empty. Ignoring it.");
		    return;
		}

		// get session token
		StreamStateManager sm = StreamStateManager.instance();
		// A missing stream state and a state without a token are handled the same way: warn and
		// ignore.
		StreamState streamState = sm.getStreamState(cmd.getSessionID());
		SessionToken token = streamState == null ? null : streamState.session_token;
		if (token == null)
		{
			m_sys_log.warn("Received unrecognised session id in {} command, id = '{}'", cmd.getCommandName(), cmd.getSessionID());
			return;
		}

		// check if it was an error
		String err = response.getError();
		// Every error path ends in streamFailed and a return, so streamOpened is never reached for
		// an error response.
		if (err != null)
		{
			ControlID owner = token.getOwner();
			m_sys_log.warn("Received error response to {} cmd for stream: {} client: {} error: {} protocol: {}", cmd.getCommandName(), token.getName(), owner != null ? owner.getName() : "null owner", err, token.getProtocol());
			Protocol protocol = streamState.session_protocol;

			// Transport swap stored in streamState.session_protocol: TCP and UDP swap, EV_TCP and
			// EV_UDP swap, and EV_RUDP falls back to EV_TCP; any other protocol is left unchanged
			// with a warning.
			if (err.equals("unsupported_transport"))
			{
				if (protocol == Protocol.TCP)
				{
					streamState.session_protocol = Protocol.UDP;
				}
				else if (protocol == Protocol.UDP)
				{
					streamState.session_protocol = Protocol.TCP;
				}
				else if (protocol == Protocol.EV_UDP)
				{
					streamState.session_protocol = Protocol.EV_TCP;
				}
				else if (protocol == Protocol.EV_TCP)
				{
					streamState.session_protocol = Protocol.EV_UDP;
				}
				else if (protocol == Protocol.EV_RUDP)
				{
					streamState.session_protocol = Protocol.EV_TCP;
				}
				else
				{
					m_sys_log.warn("Unexpected protocol in open stream response: {}", streamState.session_protocol);
				}
				m_sys_log.debug("This Session does not support the requested transport: {}, switching to {}", protocol, streamState.session_protocol);
			}
			else if (protocol == Protocol.EV_UDP || protocol == Protocol.EV_RUDP || protocol == Protocol.UDP)
			{
				// Other errors on UDP-family transports count toward a limit;
				// udp_open_failure_limit must parse as an int or Integer.parseInt throws.
				int udp_failure_limit = Integer.parseInt(Configuration.getProperty("udp_open_failure_limit"));

				// With a limit of 3, the first two failures only increment; the third makes the
				// count 3, moves EV_UDP to EV_TCP (UDP to TCP, EV_RUDP to EV_TCP) and resets the
				// count to 0.
				if (++m_failed_udp_opens >= udp_failure_limit)
				{
					m_sys_log.warn("Failed to open a UDP Stream {} times, switching to TCP", m_failed_udp_opens);
					if (protocol == Protocol.UDP)
					{
						streamState.session_protocol = Protocol.TCP;
					}
					else if (protocol == Protocol.EV_UDP)
					{
						streamState.session_protocol = Protocol.EV_TCP;
					}
					else if (protocol == Protocol.EV_RUDP)
					{
						streamState.session_protocol = Protocol.EV_TCP;
					}
					m_failed_udp_opens = 0;
				}
			}

			// Checked on its own, so a UDP-family stream can both count a failure and be dropped;
			// the stream is dropped by name before the failure is reported.
			if (err.equals("stream_already_open"))
			{
				// drop stream and remove streams associated with the ID(if any)
				m_sys_log.warn("Failed to open stream: {} client: {}, the stream is already open. Dropping streams.", token.getName(), getClientName());
				m_controller.dropStream(token.getName(), null, null, m_id, "open_failed");
			}

			m_controller.streamFailed(token, err);
			return;
		}
		// otherwise process response as normal

        ControlID owner = token.getOwner();
        m_sys_log.info("** Received successful response to {} cmd for stream: {} client: {}", cmd.getCommandName(), token.getName(), owner != null ? owner.getName() : "null control id");

		// Any successful open clears the UDP failure streak, even for TCP streams.
		m_failed_udp_opens = 0;

		// A secure control channel with an insecure stream: TCP-style transports are refused;
		// other transports except multicast get an SA negotiation offer and return without
		// streamOpened; multicast falls through and is reported as opened.
		if (m_id.getSecure() && !token.isSecure())
		{
			// secure channel, but unsecured stream - not allowed
			if (token.getProtocol() == Protocol.EV_TCP || token.getProtocol() == Protocol.TCP || token.getProtocol() == Protocol.EV_RUDP)
			{
				m_sys_log.warn("Can't open an insecure child stream from a secure control channel.");
				m_controller.streamFailed(token, "channel_not_secure");
				return;
			}
			else if (token.getProtocol() != Protocol.EV_MULTICAST)
			{
				CryptoManager cryptoManager;
				// That's OK, we can attempt to upgrade encryption
				if ((cryptoManager = streamState.getCryptoManager()) != null)
				{
					SANegotiation offer = cryptoManager.getOfferMessage();
					offer.setSessionID(token.getIDNumber());
					m_controller.routeMessage(new Message(offer, m_remote_session_name, ""));
					return;
				}
				else
				{
					// Without a CryptoManager this returns without calling streamOpened or
					// streamFailed.
					Slf4jLoggerManager.getSystemLogger().warn("Secure session requested, but no CryptoManager set on token. client = '{}'", m_id.getName());
					return;
				}
			}
			//  else UDP multicast - it's ok to just use connection security
		}
		else if (token.isSecure() &&
				(token.getProtocol() == Protocol.EV_TCP || token.getProtocol() == Protocol.TCP || token.getProtocol() == Protocol.EV_RUDP))
		{
			// re-schedule secure connection timeout
		    long sa_lifetime = Long.parseLong(Configuration.getProperty("sa_lifetime"));
			// Secure TCP-style streams get an SATimeOutEvent scheduled after sa_lifetime, keyed by
			// the stream's connection name and id.
			ConnectionID cid = streamState.cid;
			if (cid != null)
			{
				m_controller.scheduleEvent(new SATimeOutEvent(this, cid.getName(), cid.getIDNumber()), this, sa_lifetime);
			}
			else
			{
				m_sys_log.warn("connection id was unexpectedly null");
			}
		}

		// Reached only for successful responses that needed no further negotiation.
		m_controller.streamOpened(token);
	}

    /**
     * Null-safe control name for log lines.
     */
    private String getClientName()
    {
        if (m_id == null) {
            return null;
        }
        else {
            return m_id.getName();
        }
    }

	@Override
	@SneakyThrows
	protected void processSANegotiationResponse(Response response)
 throws JsonProcessingException {
		// get command from response
		SANegotiation cmd = (SANegotiation) response.getCommand();

		if (cmd.getStreamName() != null)
		{
			StreamStateManager sm = StreamStateManager.instance();
			// Resolves the name to a StreamID, then looks up the connection and stream state that
			// this session's id owns.
			StreamID sid = StreamLookup.instance().getStreamID(cmd.getStreamName());
			ConnectionID cid = sm.getConnection(sid, m_id);
			StreamState streamState = sm.getStreamState(sid, m_id);
			
			if (cid != null)
			{
				if (response.getError() != null)
				{
					// Errors are reported by connection name, not through streamFailed.
					m_controller.notifyStreamError(cid.getName(), this);
					m_sys_log.warn("SA Negotiation failed: " + sid.getName() + ", " + response.getError());
					return;
				}
				else
				{
					try
					{
						CryptoManager cryptoManager;
						if ((cryptoManager = streamState.getCryptoManager()) == null)
						{
							m_sys_log.warn("Attempted SA Negotiation for a connection that isn't securable: " + cmd.getStreamName() + ", " + m_id);
							return;
						}

						// A non-null result is a further offer to send back while negotiation
						// continues; null means negotiation is complete and the channel can be
						// encrypted.
						SANegotiation negoReply = cryptoManager.negotiateResponse(cmd);
						if (negoReply != null)
						{
							negoReply.setStreamName(sid.getName());
							m_controller.routeMessage(new Message(negoReply, m_remote_session_name, ""));
							return;
						}

						m_sys_log.debug("SA negotiation complete: " + cmd.getSAID());

						// EncryptChannel carries the SA id, the stream name and the public keys
						// serialised to a JSON string by Jackson.
						EncryptChannel encCmd = new EncryptChannel();
						encCmd.setSAID(cmd.getSAID());
						encCmd.setStreamName(cmd.getStreamName());

						ObjectMapper objectMapper = new ObjectMapper();
						encCmd.setPublicKeys(objectMapper.writeValueAsString(publicKeysDelegate.getPublicKeys()));
						m_controller.routeMessage(new Message(encCmd, m_remote_session_name, ""));
					}
					catch (NegotiationException e)
					{
						m_sys_log.warn("SA Negotiation exception thrown: " + m_id.getName() + ", " + e.getMessage());
						// A negotiation exception reports a stream error by the command's stream
						// name.
						m_controller.notifyStreamError(cmd.getStreamName(), this);
						return;
					}
				}
			}
			else
			{
				m_sys_log.warn("Attempted SA Negotiation for a connection that doesn't exist: " + cmd.getStreamName() + ", " + m_id);
			}
		}
		else if (cmd.getSessionID() != -200)
		{
			// The session-id branch also requires the token's owner to equal this session's id
			// before it acts on the response.
			StreamStateManager sm = StreamStateManager.instance();
			StreamState streamState = sm.getStreamState(cmd.getSessionID());
			SessionToken token = streamState != null ? streamState.session_token: null;

			if (token == null)
			{
				m_sys_log.warn("Received unrecognised session id in SA Negotiation, id = '" + cmd.getSessionID() + "'");
				return;
			}

			// check that the stream belongs to this session
			if (!token.getOwner().equals(m_id))
			{
				m_sys_log.warn("Attempted SA Negotiation for a connection that doesn't belong to control session: " + cmd.getStreamName() + ", " + m_id +", "+token.getOwner());
				return;
			}
			if (response.getError() != null)
			{
				m_controller.streamFailed(token, response.getError());
				m_sys_log.warn("SA Negotiation failed: " + token.getName() + ", " + response.getError());
				return;
			}

			try
			{
				SANegotiation negoReply = streamState.getCryptoManager().negotiateResponse(cmd);
				if (negoReply != null)
				{
					// Replies in this branch are keyed by session id rather than stream name.
					negoReply.setSessionID(cmd.getSessionID());
					m_controller.routeMessage(new Message(negoReply, m_remote_session_name, ""));
					return;
				}

				m_sys_log.debug("SA negotiation complete: " + cmd.getSAID());

				EncryptChannel encCmd = new EncryptChannel();
				encCmd.setSAID(cmd.getSAID());
				encCmd.setSessionID(cmd.getSessionID());

				ObjectMapper objectMapper = new ObjectMapper();
				encCmd.setPublicKeys(objectMapper.writeValueAsString(publicKeysDelegate.getPublicKeys()));

				m_controller.routeMessage(new Message(encCmd, m_remote_session_name, ""));
			}
			catch (NegotiationException e)
			{
				m_sys_log.warn("SA Negotiation exception thrown: " + m_id.getName() + ", " + e.getMessage());
				// The exception message is only logged; the failure is reported with the fixed
				// reason "negotiation_failed".
				m_controller.streamFailed(token, "negotiation_failed");
				return;
			}
		}
	}

	/**
	 * Empty; this class sends through m_controller.routeMessage and routeEvent instead.
	 */
	@Override
	protected void sendMessage(Message message)
	{

	}

	@Override
	protected void sendResponse(Response response)
	{

	}

	@Override
	protected void sendEvent(EventWrapper wrapper)
	{

	}

	@Override
	protected boolean isUsingSecurity()
	{
		return m_id.getSecure();
	}

	@Override
	public String resolveName()
	{
		return m_controller.getControlLookup().getSession(m_remote_id)
		        .map(s -> s.sessionName)
		        .orElse("");
	}

	@Override
	protected boolean isSecure()
	{
		return m_id.getSecure();
	}

	@Override
	public void repairSession(com.fennoza.server.session.Session session)
	{

	}

	@Override
	public void closeSession()
	{

	}

	@Override
	public boolean doWrite(SelectableChannel channel)
	{
		return false;
	}

	@Override
	public void doRead(SelectableChannel channel)
	{

	}

	@Override
	public void removeChannels(SelectorInterface selector)
	{

	}

	@Override
	public void setTimerTaskListener(EventTimerTaskListener listener)
	{

	}

	@Override
	public void sendKeepAlive()
	{

	}

	public String getRemoteSessionName()
	{
		return m_remote_session_name;
	}

	public int getRemoteSessionId()
	{
		return m_remote_id;
	}

	@Override
	public void dropStream(StreamID sid, String reason)
	{
		m_sys_log.info("Sending Drop Stream Msg, client: "+getControlIDAsString()+" stream: " + sid + " reason: " + reason);
		DropStream drop = new DropStream();
		drop.addStream(sid.getName());
		drop.setReason(reason);
		m_controller.routeMessage(new Message(drop,getRemoteSessionName(),""));
	}

	@Override
	public void streamError(StreamID sid)
	{
		StreamError e = new StreamError();
		e.setStreamName(sid.getName());
		m_controller.routeEvent(new EventWrapper(e, getRemoteSessionName(), ""));
	}

	public UUID getParentNode() {
		return m_parent_node;
	}

	@Override
	public void updateStreamStatus(StreamID sid, String status)
	{
		// Forwards the status text for the stream to the remote session as a Status event.
		m_controller.routeEvent(new EventWrapper(new Status(sid.getName(), status), getRemoteSessionName(), ""));
	}
}
