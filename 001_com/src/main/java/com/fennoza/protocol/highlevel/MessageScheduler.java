/*
 * Runs one worker thread that queues outgoing commands per destination, sends them one at a time
 * over the inherited server connection, and routes incoming responses, messages and events to
 * listeners. Callers and network callbacks only enqueue work or record a connection result and
 * then call wakeUp. On each pass, run handles the connection result, then all incoming traffic,
 * then at most one outgoing event, message and response. The SETUP_MESSAGES sender carries hello
 * and authenticate traffic and is served first, so other destinations wait until hello and
 * authentication finish. Each sent command starts a reply timer; a matching response clears the
 * sender's pending command, and a timeout cancels the sender.
 */
package com.fennoza.protocol.highlevel;

import com.fennoza.protocol.highlevel.events.AuthenticationListener;
import com.fennoza.protocol.highlevel.events.ChannelEventListener;
import com.fennoza.protocol.highlevel.events.CommsListener;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLUtils;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.DestroySA;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.events.Event;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base64Decoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.security.auth.login.LoginException;

public class MessageScheduler extends ServerConduit implements Runnable
{
	/**
	 * Queue for one destination: commands still to send, the listener that owns them, and the one
	 * command awaiting a reply.
	 */
	protected class Sender
	{
		public List<Command> commands;
		public CommsListener listener;
		public String destination;
		public Command pending_command;
		/**
		 * Set by startTimer when a command goes out and cancelled by stopTimer when a response for
		 * this sender arrives.
		 */
		private Timer timeout;

		public Sender(LinkedList<Command> commands, String destination, CommsListener listener)
		{
			// Synchronized wrapper, because the worker removes from this list while callers append
			// to it through addAll.
			this.commands = Collections.synchronizedList(commands);
			this.listener = listener;
			this.destination = destination;
			this.pending_command = null;
		}
	}

	/**
	 * Set by setup before the thread starts and cleared by stop or by an interrupt; run loops
	 * while it is true.
	 */
	protected volatile boolean m_running = false;
	protected volatile Object m_lock = new Object();
	protected volatile Thread m_thread = null;
	/**
	 * Key of the sender for hello and authenticate commands; getNextMessage addresses its messages
	 * to m_server_name.
	 */
	protected static final String SETUP_MESSAGES = "[INITIAL-SETUP-MESSAGE]";
	/**
	 * Seconds; startTimer multiplies it by 1000 for both reply and connection timers.
	 */
	protected static final int TIMEOUT = 30; // in seconds
	protected static final int CONNECT_TIMEOUT = 30; // in seconds
	/**
	 * Keyed by the from field of incoming messages and events; processIncoming dispatches through
	 * it.
	 */
	protected Map<String, ChannelEventListener> m_message_listeners = Collections
			.synchronizedMap(new HashMap<String, ChannelEventListener>());

	/**
	 * Insertion order matters: getNextSender serves destinations in the order they were first
	 * queued.
	 */
	protected Map<String, Sender> m_messages = Collections.synchronizedMap(new LinkedHashMap<String, Sender>());

	/**
	 * -200 means no session id is held; reset restores it, and sendHelloMessage sends a session id
	 * only when it differs.
	 */
	protected int m_session_id = -200;
	protected String m_server_name = null;
	protected String m_server_version = null;
	protected String m_my_name = null;
	protected String m_role = "manager";
	protected String m_version = null;
	private Timer m_connection_timeout;

	protected String m_username = null;
	protected String m_password = null;
	/**
	 * Last result reported by handleConnection, -1 when none is pending; volatile because timer
	 * and connection threads write it and the worker reads it.
	 */
	protected volatile int m_connection_result = -1;

	/**
	 * Filled by the handle callbacks on other threads and drained by processIncoming on the worker
	 * thread.
	 */
	protected Vector<Response> m_new_responses = new Vector<Response>();
	protected Vector<Message> m_new_messages = new Vector<Message>();
	protected Vector<EventWrapper> m_new_events = new Vector<EventWrapper>();

	/**
	 * Holds Response or Command objects; processResponses wraps a Command into a Response
	 * addressed to the server.
	 */
	protected Vector<Object> m_responses = new Vector<Object>();
	protected Vector<Event> m_events = new Vector<Event>();
	
	protected boolean m_authenticated = false;
	/**
	 * Decoded from the server's BASIC challenge and used by sendUsernamePassword and
	 * sendNewPassword to hash passwords.
	 */
	protected byte[] m_current_salt = null;
	
	protected AuthenticationListener m_authentication_listener = null;
	protected CryptoModuleCallback m_crypto_callback;

	/**
	 * Same as the other constructor, but replaces the default "manager" role sent in hello.
	 */
	public MessageScheduler(AutoSelector selector, String server_ip, int tcp_non_secure_port, int tcp_secure_port, String server_name, String role)
	{
		this(selector, server_ip, tcp_non_secure_port, tcp_secure_port, server_name);
		m_role = role;
	}

	public MessageScheduler(AutoSelector selector, String server_ip, int tcp_non_secure_port, int tcp_secure_port, String server_name)
	{
		super(selector, server_ip, tcp_non_secure_port, tcp_secure_port);
		m_server_name = server_name;
	}
	
	/**
	 * After the connection closes, detaches every listener from the control channel and cancels
	 * the connection timer.
	 */
	public void close()
	{
		super.close();
		if(m_control!=null)
		{
			m_control.setMessageListener(null);
			m_control.setEventListener(null);
			m_control.setReponseListener(null);
			m_control.setDataListener(null);
			setAuthenticationListener(null);
			setCryptoCallback(null);
		}
		stopTimer(null);
	}
	
	public void setCryptoCallback(CryptoModuleCallback crypto_callback)
	{
		m_crypto_callback=crypto_callback;
	}

	/**
	 * Forgets the session and name so the next hello starts fresh, and requires authentication
	 * again.
	 */
	public void reset()
	{
		m_session_id = -200;
		m_my_name = null;
		m_authenticated=false;
	}

	public void setVersion(String version)
	{
		m_version = version;
	}

	public void setAuthenticationListener(AuthenticationListener listener)
	{
		m_authentication_listener = listener;
	}

	public void addMessageListener(String receiver, ChannelEventListener listener)
	{
		m_message_listeners.put(receiver, listener);
	}

	public void removeMessageListener(String receiver)
	{
		m_message_listeners.remove(receiver);
	}

	public void setup()
	{
		if (m_thread == null)
		{
			m_running = true;
			m_thread = new Thread(this, "Message Scheduler Thread");
			m_thread.start();

			while (m_running == false)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends to the destination's existing sender or creates a new one. Returns false when
	 * another listener, compared by identity, already owns the destination, except under
	 * SETUP_MESSAGES, which any caller may extend. Example: listener A queues for "x", then B
	 * queues for "x" and gets false with nothing added.
	 */
	public boolean sendMessages(LinkedList<Command> commands, String destination, CommsListener listener)
	{
		if (m_thread == null)
		{
			setup();
		}
		Sender sender;
		synchronized (m_messages)
		{
			sender = m_messages.get(destination);
		}
		if (sender != null)
		{
			if (!destination.equals(SETUP_MESSAGES) && sender.listener != listener)
				return false;
			sender.commands.addAll(commands);
			wakeUp();
			return true;
		}

		sender = new Sender(commands, destination, listener);
		synchronized (m_messages)
		{
			m_messages.put(destination, sender);
		}
		wakeUp();
		return true;
	}

	/**
	 * Does the same ownership check before wrapping the single command into a list.
	 */
	public boolean sendMessage(Command command, String destination, CommsListener listener)
	{
		Sender sender;
		synchronized (m_messages)
		{
			sender = m_messages.get(destination);
		}
		if (sender != null)
		{
			if (!destination.equals(SETUP_MESSAGES) && listener != sender.listener)
				return false;
		}
		LinkedList<Command> l = new LinkedList<Command>();
		l.add(command);
		return sendMessages(l, destination, listener);
	}

	/**
	 * Queues even while disconnected; processEvents connects first when needed.
	 */
	public boolean sendEvent(Event command)
	{
		if (m_thread == null)
		{
			setup();
		}
		m_events.add(command);
		wakeUp();
		return true;
	}

	/**
	 * Queues the object; processResponses addresses it to m_server_name.
	 */
	public boolean sendResponse(Object command, String destination)
	{
		if (m_thread == null)
		{
			setup();
		}
		m_responses.add(command);
		wakeUp();
		return true;
	}

	/**
	 * The join is skipped when the worker calls this itself, because a thread joining itself would
	 * wait forever.
	 */
	public void stop()
	{
		Thread t = m_thread;
		m_running = false;
		wakeUp();
		try
		{
			if (t != null && t != Thread.currentThread())
				t.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so wait can release the monitor that wakeUp notifies on; outside wait, the
	 * worker holds it, so wakeUp callers block until the pass ends. The one-second wait also
	 * bounds how long queued work sits if a notify is missed.
	 */
	@Override
	public synchronized void run()
	{
		while (m_running == true)
		{
			processConnection();
			processIncoming();
			processEvents();
			processMessages();
			processResponses();

			try
			{
				if (m_running == true)
					wait(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				m_running = false;
				System.out.println("Interrupted ... " + Thread.currentThread().getName());
			}
		}

		System.out.println("exiting ... " + Thread.currentThread().getName());
	}

	/**
	 * Reports code 7 to every queued sender and starts the connection timer. If connectToServer
	 * returns false or throws, it reports code 2 instead.
	 */
	public void connect()
	{
		if (m_thread == null)
		{
			setup();
		}

		try
		{
			// Connecting is asynchronous: the outcome arrives later through
			// handleConnection and is dealt with in processConnection.
			m_authenticated = false;
			sendAllResult(7);
			startTimer(null);
			if (!connectToServer())
			{
				throw new Exception("Failed to connect to server.");
			}
		}
		catch (Exception e)
		{
			sendAllResult(2);
		}
	}

	/**
	 * Sends at most one message per call. First it connects if needed, then serves the setup
	 * sender, then authentication, then the next destination. When not authenticated,
	 * startAuthenticate queues an Authenticate under SETUP_MESSAGES, and the recursive call finds
	 * that sender and sends it.
	 */
	protected void processMessages()
	{
		int size = 0;
		synchronized (m_messages)
		{
			size = m_messages.size();
		}
		if (size > 0)
		{
			if (!isConnected())
			{
				connect();
				return;
			}

			Sender sender;
			synchronized (m_messages)
			{
				sender = m_messages.get(SETUP_MESSAGES);
			}
			if (sender != null)
			{
				processNextMessage(sender);
				return;
			}
			
			if (!isAuthenticated())
			{
				startAuthenticate();			
				processMessages();
				return;			
			}
			
			sender = getNextSender();
			if (sender != null)
			{
				processNextMessage(sender);
				return;
			}
		}
	}

	/**
	 * Only non-setup senders are held back while a reply is pending; the setup sender may send its
	 * commands back to back.
	 */
	protected void processNextMessage(Sender sender)
	{
		if (sender != null)
		{
			if (sender.destination.equals(SETUP_MESSAGES) == false)
			{
				if (sender.pending_command != null)
				{
					return;
				}
			}

			Message m = getNextMessage(sender);

			if (m != null)
			{
				Slf4jLoggerManager.getSystemLogger().info("Got message: " + m.getCommandName());

				// A message with no target is readdressed to the server, and its sender is
				// re-keyed under the server name so later responses, looked up by their from
				// field, find it.
				String to = m.getTo();
				if (to == null || to.length() == 0)
				{
					String new_to = getServerName();
					if (new_to != null && new_to.length() > 0)
					{
						m.setTo(new_to);
						synchronized (m_messages)
						{
							m_messages.remove(to);
							sender.destination = new_to;
							m_messages.put(new_to, sender);
						}
					}
				}

				// Any failure in this block reports code 3 to this sender's listener; the sender
				// stays in the map.
				try
				{
					startTimer(sender);
					sendMessageNotification(sender, m);
					sendMessage(m);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendResult(sender, 3);
				}
			}
		}
	}

	/**
	 * Removes the head command and records it as pending before the Message is built. The sender
	 * field is m_my_name, which is null until a hello reply supplies a name.
	 */
	protected Message getNextMessage(Sender sender)
	{
		if (sender.commands == null || sender.commands.size() == 0)
		{
			return null;
		}

		Command c = sender.commands.remove(0);
		sender.pending_command = c;
		String dest = sender.destination;
		// Identity comparison, which matches when the destination is the constant itself, as in
		// this class's own calls.
		if (dest == SETUP_MESSAGES)
		{
			dest = m_server_name;
		}

		return new Message(c, dest, m_my_name);
	}

	// getNextSender - determine who needs messages. The sender has to get
	// responses before we send next to it.
	protected Sender getNextSender()
	{
		if (m_authenticated == false)
			return null;

		synchronized (m_messages)
		{
			// Returns the first non-setup sender in insertion order. If that sender still awaits a
			// reply, processNextMessage sends nothing this pass, so destinations queued later wait
			// behind it.
			for (String key : m_messages.keySet())
			{
				Sender sender = m_messages.get(key);
				if (sender == null)
					continue;
				if (sender.destination.equals(SETUP_MESSAGES))
					continue;

				return sender;
			}
			return null;
		}
	}

	/**
	 * Sends one queued response per pass; objects that are neither Response nor Command are
	 * dropped, and send failures are ignored.
	 */
	protected void processResponses()
	{
		if (m_responses.size() > 0)
		{
			if (isConnected() == false)
			{
				connect();
				return;
			}

			Object o = m_responses.remove(0);
			Response r = null;
			if (o instanceof Response)
			{
				r = (Response) o;
			}
			else if (o instanceof Command)
			{
				r = new Response((Command) o, m_server_name, m_my_name);
			}

			if (r == null)
				return;

			try
			{
				sendResponse(r);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Sends one queued event per pass, wrapped for the wire; send failures are ignored.
	 */
	protected void processEvents()
	{
		if (m_events.size() > 0)
		{
			if (isConnected() == false)
			{
				connect();
				return;
			}

			EventWrapper e = new EventWrapper(m_events.remove(0));
			try
			{
				sendEvent(e);
			}
			catch (Exception e1)
			{
			}
		}
	}

	/**
	 * Listeners are called while the map lock is held, so a listener that blocks holds up every
	 * other thread using m_messages.
	 */
	protected void sendAllResult(int result)
	{
		synchronized (m_messages)
		{
			for (String key : m_messages.keySet())
			{
				Sender sender = m_messages.get(key);
				sendResult(sender, result);
			}
		}
	}

	protected void sendResult(Sender sender, int result)
	{
		if (sender != null)
		{
			if (sender.listener != null)
				sender.listener.statusUpdate(result);
		}
	}

	protected void sendMessageNotification(Sender sender, Message m)
	{
		if (sender != null)
		{
			if (sender.listener != null)
				sender.listener.messageSent(m);
		}
	}

	/**
	 * Runs on a connection thread and only queues the message for the worker.
	 */
	public void handleMessage(Message msg, int id)
	{
		m_new_messages.add(msg);
		wakeUp();
	}

	public void handleResponse(Response rsp, int id)
	{
		m_new_responses.add(rsp);
		wakeUp();
	}

	public void handleEvent(EventWrapper event, int id)
	{
		m_new_events.add(event);
		wakeUp();
	}

	/**
	 * Drains every queued response, then every message, then every event. An early return leaves
	 * the rest for the next pass.
	 */
	public void processIncoming()
	{
		while (m_new_responses.size() > 0)
		{
			Response rsp = m_new_responses.remove(0);
			String who = rsp.getFrom();
			// Hello and authenticate replies come from the server, so their from field would not
			// match the setup key; they are redirected to it.
			if (rsp.getCommandName().equals("hello") || rsp.getCommandName().equals("authenticate"))
				who = SETUP_MESSAGES;

			Sender sender;
			synchronized (m_messages)
			{
				sender = m_messages.get(who);
			}
			if (sender == null)
			{
				Slf4jLoggerManager.getSystemLogger().warn("Got a response for an unknown sender: " + who);
				continue;
			}
			
			// The timer is stopped before parsing, so a parse failure does not also trigger a
			// timeout cancel.
			stopTimer(sender);
			
			try
			{
				rsp.createCommand();
			}
			catch (ParseException e)
			{
				// A reply that cannot be parsed cancels its sender with code 8; cancelling the
				// setup sender clears every queued sender.
				cancelSender(sender, 8);
				return;
			}
			
			// Senders with a listener get the response only when the command names match. In all
			// three cases the pending command is cleared so the next one can go. The setup sender
			// has no listener and falls through to the hello and authenticate handling.
			if (sender.listener != null)
			{
				if (sender.pending_command == null)
				{
					Slf4jLoggerManager.getSystemLogger().warn("No pending messages, but have response for " + rsp.getCommandName());
				}
				else if (sender.pending_command.getCommandName().equals(rsp.getCommandName()) == false)
				{
					Slf4jLoggerManager.getSystemLogger().warn(
							"Mismatch in responses: " + "message = " + sender.pending_command.getCommandName() + " response = "
									+ rsp.getCommandName());
				}
				else
				{
					sender.listener.responseReceived(rsp);
				}
				sender.pending_command = null;
			}
			else if (rsp.getCommandName().equals("hello"))
			{
				String error = rsp.getError();
				if (error == null)
				{
					Hello h = (Hello) rsp.getCommand();
					if (h.getServer() != null)
						setServerName(h.getServer());
					if (h.getServerVersion() != null)
						setServerVersion(h.getServerVersion());
					if (h.getName() != null)
						m_my_name = h.getName();
					// The server's -200 means it gave no session id, so the current one is kept.
					if (h.getSessionID() != -200)
						m_session_id = h.getSessionID();
					if (h.getCompression() != null)
						m_control.setCompression(h.getCompression());
					if(!m_authenticated)
						startAuthenticate();
				}
				else if (error.equalsIgnoreCase("invalid_session"))
				{
					Slf4jLoggerManager.getSystemLogger().warn("Invalid Session ID - resetting and reconnecting");
					// Drops the setup sender, forgets name and session, and queues a fresh hello
					// without a session id.
					synchronized (m_messages)
					{
						m_messages.remove(sender.destination);
					}
					m_my_name = "";
					m_session_id = -200;
					sendHelloMessage();
					return;
				}
			}
			else if (rsp.getCommandName().equals("authenticate"))
			{
				if (rsp.getError() == null)
				{
					Authenticate auth = (Authenticate) rsp.getCommand();
					// A reply carrying a uuid (the server adds the username beside it) means
					// authentication succeeded. Anything else is treated as a challenge.
					if (auth.getAuthenticationData().get("uuid") != null)
					{
						sendAuthenticationResult(true);
					}
					else
					{
						// Returning keeps the setup sender, so the challenge answer that
						// handleFullAuthenticate queues joins it.
						handleFullAuthenticate(auth);
						return;
					}
				}
				else
				{
					sendAuthenticationResult(false);
				}
			}

			// A sender whose queue is empty after its reply is removed; a listener, if present,
			// then gets code 0.
			if (sender.commands.size() == 0)
			{
				synchronized (m_messages)
				{
					m_messages.remove(sender.destination);
				}
				if (sender.listener != null)
					sendResult(sender, 0);
			}
		}

		while (m_new_messages.size() > 0)
		{
			Message msg = m_new_messages.remove(0);
			Slf4jLoggerManager.getSystemLogger().info("Got message: " + msg.getCommandName());
			
			try
			{
				msg.createCommand();
			}
			catch (ParseException e)
			{
				Slf4jLoggerManager.getSystemLogger().warn("Got a message i couldn't parse : " + msg);
				continue;
			}

			// A keep_alive is answered with a KeepAlive response to the server and then still goes
			// on to listener dispatch.
			if (msg.getCommandName().equalsIgnoreCase("keep_alive"))
			{
				com.fennoza.protocol.xml.commands.KeepAlive ka = new com.fennoza.protocol.xml.commands.KeepAlive();
				sendResponse(ka, getServerName());
			}
			
			Command message = msg.getCommand();
			// Control-channel security messages (no session, no stream) are handled here.
			if(message.getCommandName().equals("s_a_negotiation") && ((SANegotiation)message).getSessionID() == -200
					&& ((SANegotiation)message).getStreamName() == null)
			{
				doSANegotiation((SANegotiation) message);
				continue;
			}
			
			if(message.getCommandName().equals("encrypt_channel") && ((EncryptChannel)message).getSessionID() == -200
					&& ((EncryptChannel)message).getStreamName() == null)
			{
				encryptChannel((EncryptChannel) message);
				continue;
			}
			if(message.getCommandName().equals("destroy_s_a") && ((DestroySA)message).getSessionID() == -200
					&& ((DestroySA)message).getStreamName() == null)
			{
				destroySA((DestroySA)message);
				continue;
			}

			String from = msg.getFrom();
			
			// Other messages go to the listener registered under the sender's name, or are logged
			// and dropped.
			ChannelEventListener listener = m_message_listeners.get(from);
			if (listener == null)
			{
				Slf4jLoggerManager.getSystemLogger().warn("No one listening for a message from : " + from);
				continue;
			}

			listener.messageReceived(message);
		}

		while (m_new_events.size() > 0)
		{
			EventWrapper event = m_new_events.remove(0);
			// Keep_alive events are answered with a KeepAlive event and never dispatched.
			if (event.getCommandName().equalsIgnoreCase("keep_alive"))
			{
				sendEvent(new com.fennoza.protocol.xml.events.KeepAlive());
				continue;
			}

			String from = event.getFrom();

			try
			{
				event.createEvent();
			}
			catch (ParseException e)
			{
				// An event that fails to parse is logged but still handed to its listener.
				Slf4jLoggerManager.getSystemLogger().warn("Got an event i couldn't parse : " + from);
			}

			ChannelEventListener listener = m_message_listeners.get(from);
			if (listener == null)
			{
				Slf4jLoggerManager.getSystemLogger().warn("No one listening for a event from : " + from);
				continue;
			}

			listener.eventReceived(event);
		}
	}
	
	/**
	 * Activates the named security association and echoes the command back as the response.
	 * Replies with "channel_not_secure" when there is no crypto manager, and with "bad_sa_id" when
	 * setActiveSA throws IllegalArgumentException.
	 */
	public void encryptChannel(EncryptChannel ec)
	{
		try
		{
			CryptoManager cm = getCryptoManager();
			if(cm!=null)
			{
				cm.setActiveSA(ec.getSAID());
				sendResponse(ec, getServerName());
			}
			else
			{
				System.out.println("Got an encrypt channel for a non-securable control channel.");
				sendResponse(new Response(ec, "channel_not_secure"), getServerName());
			}
		}
		catch(IllegalArgumentException iae)
		{
			System.out.println("Got a bad SA ID from encrypt channel: " + ec.getSAID());
			sendResponse(new Response(ec, "bad_sa_id"), getServerName());
		}
	}
	
	/**
	 * Releases the named security association and echoes the command back. It uses the same two
	 * error replies as encryptChannel.
	 */
	public void destroySA(DestroySA dsa)
	{
		try
		{
			CryptoManager cm = getCryptoManager();
			if(cm!=null)
			{
				cm.releaseSA(dsa.getSAID());
				sendResponse(dsa, getServerName());
			}
			else
			{
				System.out.println("Got a Destroy SA for a non-securable control channel.");
				sendResponse(new Response(dsa, "channel_not_secure"), getServerName());
			}
		}
		catch(IllegalArgumentException iae)
		{
			System.out.println("Got a bad SA ID from Destroy SA: " + dsa.getSAID());
			sendResponse(new Response(dsa, "bad_sa_id"), getServerName());
		}
	}

	/**
	 * The crypto manager builds the reply negotiation, which goes back as a response. A
	 * NegotiationException is answered with "bad_sa_id".
	 */
	private void doSANegotiation(SANegotiation san)
	{
		CryptoManager cm;
		try
		{
			cm = getCryptoManager();
			if(cm!=null)
			{
				SANegotiation rsp = cm.negotiateMessage(san);
				sendResponse(rsp, getServerName());
			}
			else
			{
				System.out.println("Got SA Negotiation for a non-securable channel.");
				sendResponse(new Response(san, "channel_not_secure"), getServerName());
			}
		}
		catch (NegotiationException e)
		{
			System.out.println("Got an excpetion during SA Negotiation: " + e.getMessage());
			sendResponse(new Response(san, "bad_sa_id"), getServerName());
		}
	}

	/**
	 * Queues an empty Authenticate under the setup key. In processIncoming, a reply with a uuid
	 * means success; anything else goes to handleFullAuthenticate.
	 */
	public void startAuthenticate()
	{
		Authenticate a = new Authenticate();
		sendMessage(a,SETUP_MESSAGES,null);
		wakeUp();
	}

	/**
	 * For BASIC with a salt, it stores the decoded salt and asks the listener for credentials, or
	 * sends empty ones if there is no listener. Password-reset data asks for a new password the
	 * same way. Other data queues nothing. Missing data or salt, or a decode error, reports
	 * authentication failure.
	 */
	public void handleFullAuthenticate(Authenticate auth)
	{
		try
		{
			Map<String, String> data = auth.getAuthenticationData();
			if (data == null)
				throw new Exception("No authentication data: " + data);

			String method = data.get("auth_module");
			String password_reset_reason = data.get("password_reset_reason");
			String password_reset_error = data.get("password_reset_error");

			if (method != null && method.equals("BASIC"))
			{
				String salt_base64 = data.get("salt");
				if (salt_base64 == null)
					throw new LoginException("Bad authentication data: " + data);
				m_current_salt = new Base64Decoder().decode(salt_base64);
				if(m_authentication_listener!=null)
				{
					m_authentication_listener.getUsernamePassword();
				}
				else
				{
					sendUsernamePassword("", "");
				}
			}
			else if (password_reset_reason != null || password_reset_error != null)
			{
				if(m_authentication_listener!=null)
				{
					m_authentication_listener.getNewPassword();
				}
				else
				{
					sendNewPassword("", "", "");
				}
			}
		}
		catch (Exception e)
		{
			sendAuthenticationResult(false);
			Slf4jLoggerManager.getDebugLogger().warn(e.getMessage()); 
		}
	}

	/**
	 * Null credentials become empty strings and are stored for the getters. The hash uses the salt
	 * from the last challenge. The reply goes under the setup key so the server's answer is
	 * matched as an authenticate response.
	 */
	public void sendUsernamePassword(String username, String password)
	{
		if (username == null)
			username = "";
		if (password == null)
			password = "";
		m_username = username;
		m_password = password;

		byte[] hash = null;
		Map<String, String> rsp_data = new HashMap<String, String>();
		try
		{
			hash = PasswordUtils.generateHash(password.getBytes("UTF8"), m_current_salt);
		}
		catch (Exception e)
		{
			sendAuthenticationResult(false);
		}
		rsp_data.put("hash", XMLUtils.bytesToXML(hash));
		rsp_data.put("username", username);

		Authenticate rsp = new Authenticate();
		rsp.setAuthenticationData(rsp_data);
		sendMessage(rsp,SETUP_MESSAGES,null);
	}

	/**
	 * The old password is hashed with the stored salt. The new password goes through
	 * PasswordUtils.encryptPassword with a key built from the username and a fixed suffix.
	 */
	public void sendNewPassword(String username, String old_password, String new_password)
	{
		if (username == null)
			username = "";
		if (old_password == null)
			old_password = "";
		if (new_password == null)
			new_password = "";

		byte[] old_hash = null;
		String encrypted_new_password = null;

		Map<String, String> rsp_data = new HashMap<String, String>();
		try
		{
			old_hash = PasswordUtils.generateHash(old_password.getBytes("UTF8"), m_current_salt);
			encrypted_new_password = PasswordUtils.encryptPassword(username + "AUTH_PASSWORD_RESET", new_password);
		}
		catch (Exception e)
		{
			sendAuthenticationResult(false);
		}
		rsp_data.put("hash", XMLUtils.bytesToXML(old_hash));
		rsp_data.put("new_password", encrypted_new_password);
		rsp_data.put("username", username);

		Authenticate rsp = new Authenticate();
		rsp.setAuthenticationData(rsp_data);

		sendMessage(rsp, SETUP_MESSAGES,null);
	}

	/**
	 * On failure it clears the credentials, reports code 11 to every sender, drops all senders,
	 * resets the session and closes the connection. Close also removes the authentication
	 * listener.
	 */
	public void sendAuthenticationResult(boolean result)
	{
		m_authenticated = result;
		if (m_authentication_listener != null)
			m_authentication_listener.authenticated(result);
		else
			Slf4jLoggerManager.getSystemLogger().warn("No Authentication Handler Set!!!!");
		if (!result)
		{
			// we failed -- clear all the awaiting messages and send a close using the correct error.
			m_password = null;
			m_username = null;
			sendAllResult(11);

			synchronized (m_messages)
			{
				m_messages.clear();
			}
			reset();
			close();
		}
	}
	
	/**
	 * Resets the session first, then tells every registered channel listener that the channel
	 * closed.
	 */
	public void sendChannelClosedMessage()
	{
		reset();
		for( String o : m_message_listeners.keySet())
		{
			ChannelEventListener iml = m_message_listeners.get(o);
			if (iml != null)
				iml.channelClosed();
		}
	}

	/**
	 * Called by the connection layer and by the connection timer. Results 2 and 3 notify channel
	 * listeners at once; the result is stored for processConnection.
	 */
	@Override
	public void handleConnection(int result)
	{
		if(result==3||result==2)
			sendChannelClosedMessage();
		
		m_connection_result = result;
		wakeUp();
	}

	/**
	 * Consumes one stored result. Example: handleConnection(0) stores 0; on the next pass the
	 * connection timer stops, senders get code 1, a hello is queued under the setup key, and the
	 * result returns to -1. Results 1 and 3 report 2, and result 2 reports 10; each of these drops
	 * all senders, and any other value is just cleared.
	 */
	public void processConnection()
	{
		if (m_connection_result == -1)
			return;

		stopTimer(null);
		
		if (m_connection_result == 0)
		{
			sendAllResult(1);
			sendHelloMessage();
		}
		else if (m_connection_result == 1)
		{
			sendAllResult(2);
			clearSenders();
		}
		else if (m_connection_result == 2)
		{
			sendAllResult(10);
			clearSenders();
		}
		else if (m_connection_result == 3)
		{
			sendAllResult(2);
			clearSenders();
		}

		m_connection_result = -1;
	}

	/**
	 * Stops every sender's reply timer and drops the senders.
	 */
	private void clearSenders()
	{
		synchronized (m_messages)
		{
			for (Sender s : m_messages.values())
				stopTimer(s);
			m_messages.clear();
		}
	}

	/**
	 * The name may be null on first connect, and m_version replaces the default client version
	 * when set.
	 */
	public void sendHelloMessage()
	{
		LinkedList<Command> l = new LinkedList<Command>();
		Hello h = new Hello();
		h.setRole(m_role);
		h.setClientVersion("7.1.0");
		h.setName(m_my_name);
		h.setCompression("Deflate,Deflate2,Deflate3");
		// Read from a system property on each hello; null when the property is unset.
		h.setCustomHostid(System.getProperty("custom_host_id"));
		if (m_version != null)
			h.setClientVersion(m_version);
		// The session id is included only when one is held from an earlier hello reply.
		if (m_session_id != -200)
			h.setSessionID(m_session_id);
		l.add(h);
		sendMessages(l, SETUP_MESSAGES, null);
	}

	public void cancel(String destination)
	{
		Sender sender;
		synchronized (m_messages)
		{
			sender = m_messages.get(destination);
		}
		if (sender == null)
			return;
		// Code 6 marks a caller cancel; cancelling the setup key clears every queued sender.
		cancelSender(sender, 6);
	}

	protected void cancelSender(Sender sender, int result)
	{
		if (sender == null)
			return;
		// Without the setup sender nothing else can be sent, so cancelling it fails and drops
		// every queued sender.
		if (sender.destination.equals(SETUP_MESSAGES))
		{
			sendAllResult(result);
			synchronized (m_messages)
			{
				m_messages.clear();
			}
		}
		else
		{
			sendResult(sender, result);
			synchronized (m_messages)
			{
				m_messages.remove(sender.destination);
			}
		}
	}

	/**
	 * Each call creates a new daemon Timer, so pending timers never keep the JVM alive. The null
	 * case replaces the single connection timer.
	 */
	protected void startTimer(Sender sender)
	{
		if (sender != null)
		{
			sender.timeout = new Timer("MessageScheduler-Timeout", true);
			sender.timeout.schedule(new ReplyTimeout(sender), TIMEOUT * 1000);
		}
		else
		{
			stopTimer(null);
			m_connection_timeout = new Timer("MessageScheduler-ConnTimeout", true);
			m_connection_timeout.schedule(new ReplyTimeout(null), TIMEOUT * 1000);
		}
	}

	protected void stopTimer(Sender sender)
	{
		if (sender != null)
		{
			if (sender.timeout != null)
				sender.timeout.cancel();
			sender.timeout = null;
		}
		else if (m_connection_timeout != null)
		{
			m_connection_timeout.cancel();
			m_connection_timeout = null;
		}
	}

	/**
	 * Runs on a Timer thread. A connection timeout feeds result 1 through handleConnection, which
	 * processConnection turns into code 2 for all senders; a reply timeout cancels its sender with
	 * code 5.
	 */
	class ReplyTimeout extends TimerTask
	{
		private Sender sender = null;

		public ReplyTimeout(Sender sender)
		{
			this.sender = sender;
		}

		public void run()
		{
			if (sender == null)
				handleConnection(1);
			else
				cancelSender(sender, 5);
		}
	}

	public String getServerName()
	{
		return m_server_name;
	}

	public void setServerName(String server_name)
	{
		m_server_name = server_name;
	}

	public String getServerVersion()
	{
		return m_server_version;
	}

	public void setServerVersion(String version)
	{
		m_server_version = version;
	}
	public int getSessionID()
	{
		return m_session_id;
	}

	public void setMyName(String my_name)
	{
		m_my_name = my_name;
	}

	public String getMyName()
	{
		return m_my_name;
	}

	/**
	 * Synchronized on this, the monitor run waits on, so it blocks while the worker is mid-pass
	 * rather than waiting.
	 */
	public synchronized void wakeUp()
	{
		notifyAll();
	}
	public boolean isAuthenticated()
	{
		return m_authenticated;
	}
	
	public CryptoManager getCryptoManager()
	{
		return m_control.getCryptoManager();
	}
	
	@Override
	protected CryptoModuleCallback getCryptoCallback()
	{
		return m_crypto_callback;
	}

	public String getPassword()
	{
		return m_password;
	}

	public String getUsername()
	{
		return m_username;
	}

}
