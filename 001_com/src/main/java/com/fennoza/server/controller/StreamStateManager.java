/*
 * Tracks the state of every stream connection on this server, one entry per stream and client
 * pair, and mirrors each connection's id into a cluster-wide cache so other nodes can see it. A
 * connection is registered by openingStream or repairingStream, which also records the session
 * token id as allowed. streamOpened or streamFailed later consumes that id, and streamDropped
 * removes the pair. Shared state is the process-wide singleton's two synchronized maps plus two
 * caches injected through setStreamStateCache. That call must come before any method that touches
 * a cache, because the cache fields stay null until then. The query methods scan the local map
 * under its lock.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.Protocol;
import com.fennoza.server.ConnectionInfo;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.DataChannel;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.session.VideoReceiver;
import com.fennoza.server.session.VideoSender;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.cache.Cache;

public class StreamStateManager {
	/**
	 * Local connection states keyed by stream and client pair; a synchronized map, so every
	 * iteration over it is wrapped in synchronized (m_streams).
	 */
	private Map<ConnectionToken, StreamState> m_streams;
	/**
	 * Session token id to the pair it was issued for; an entry exists only between openingStream
	 * and the matching streamOpened, streamFailed or streamDropped.
	 */
	private Map<Integer, ConnectionToken> m_allowed_tokens;
	/**
	* keys:  streamid::clientid 
	*/
	private Cache<String, ConnectionID> m_streams_cache;
	/**
	* keys: token id, values: uuid of the server that allocated the token
	*/
	private Cache<Integer, UUID> m_servers_by_session_tokenid;  
	
	/**
	 * Value stored against every token id this node allocates in allocateTokenInCluster.
	 */
	private UUID m_cluster_node_uuid; 
	
	private static StreamStateManager s_instance;

	static {
		// Created eagerly at class load, so instance() never returns null.
		s_instance = new StreamStateManager();
	}

	protected StreamStateManager() {
		m_streams = Collections.synchronizedMap(new HashMap<ConnectionToken, StreamState>());
		m_allowed_tokens = Collections.synchronizedMap(new HashMap<Integer, ConnectionToken>());
	}
	
	/**
	 * Until this runs the three cache fields are null, and streamOpened, openingStream,
	 * streamDropped, allocateTokenInCluster and the cluster queries would throw.
	 */
	public void setStreamStateCache(Cache<String, ConnectionID> cache,
		Cache<Integer, UUID> tokens, UUID cluster_node_uuid) {
		m_streams_cache = cache;
		m_servers_by_session_tokenid = tokens;    
		m_cluster_node_uuid = cluster_node_uuid;
	}
	
	public int getIncomingStreamsCount() {
		int count = 0;
		Collection<StreamState> connections = m_streams.values();
		// The values view is live, and a synchronized map requires holding its lock while
		// iterating to avoid concurrent modification.
		synchronized (m_streams) {
			for (StreamState state : connections) {
				if (state.isIncoming()) {
					count++;
				}
			}
		}
		return count;
	}
	
	public int getOutgoingStreamsCount() {
		int count = 0;
		Collection<StreamState> connections = m_streams.values();
		synchronized (m_streams) {
			for (StreamState state : connections) {
				if (state.isOutgoing()) {
					count++;
				}
			}
		}
		return count;
	}	
	
	/**
	 * Counts outgoing connections whose session type is VIDEO_SENDER.
	 */
	public int getWatchedOutgoingStreamsCount() {
		int count = 0;
		Collection<StreamState> connections = m_streams.values();
		synchronized (m_streams) {
			for (StreamState state : connections) {
				if (state.isOutgoing() && 
					state.session_type == Session.Type.VIDEO_SENDER) {
					count++;				
				}
			}
		}
		return count;
	}	

	/**
	 * Builds a diagnostic snapshot of every local connection. Byte counters come from the
	 * NetworkServer object that matches the session type: a video receiver supplies bytes read, a
	 * video sender supplies bytes written, and any other type uses the data channel's sent and
	 * received totals.
	 */
	public Map<String, ConnectionInfo> getConnectionInfo() {
		Map<String, ConnectionInfo> info_map = new HashMap<String, ConnectionInfo>();
		ConnectionToken token;
		StreamState state;
		ControlID client;
		StreamID stream;

		if (m_streams != null) {
			synchronized (m_streams) {
				Set<ConnectionToken> tokens = m_streams.keySet();
				for (Iterator<ConnectionToken> it = tokens.iterator(); it
						.hasNext();) {
					token = it.next();
					state = m_streams.get(token);
					ConnectionInfo info = new ConnectionInfo();
					info.setState(StreamState.stateToString(state.state));
					info.setType(Session.sessionToString(state.session_type));
					info.setStartTime(state.start_time);
					info.setSampleTime(System.currentTimeMillis());

					Protocol protocol = state.session_protocol;
					if (protocol != null) {
						info.setProtocol(protocol.toString());
					}

					client = token.getClient();
					if (client != null) {
						info.setClient(client.getName());
						info.setClientID(client.getIDNumber());
					}

					stream = token.getStream();
					if (stream != null) {
						info.setStream(stream.getName());
						info.setStreamID(stream.getIDNumber());

						// The receiver is looked up by stream alone, while the sender and data
						// channel lookups also need the client.
						if (state.session_type == Session.Type.VIDEO_RECVR) {
							VideoReceiver vr = NetworkServer.getInstance()
									.getVideoReceiver(stream);
							if (vr != null) {
								info.setBytesRead(vr.getBytesRead());
							}

						} else if (state.session_type == Session.Type.VIDEO_SENDER) {
							if (client != null) {
								VideoSender vs = NetworkServer.getInstance()
										.getVideoSender(stream, client);
								if (vs != null) {
									info.setBytesWritten(vs.getBytesWritten());
								}
							}

						} else {
							DataChannel session = NetworkServer.getInstance()
									.getDataChannel(stream, client);
							if (session != null) {
								session.isUsingUDP();
								info.setBytesWritten(session
										.getConnectionData().total_sent);
								info.setBytesRead(session.getConnectionData().total_rcvd);
							}
						}
					}
					// The map key is "stream-client" with a null part left empty, so stream "cam"
					// and client "viewer" give "cam-viewer" and a null client gives "cam-". Pairs
					// whose names collide overwrite one another.
					String name = "";
					name += stream != null ? stream.getName() : "";
					name += "-";
					name += client != null ? client.getName() : "";
					info.setName(name);

					info_map.put(name, info);
				}
			}
		}
		return info_map;
	}

	public static StreamStateManager instance() {
		return s_instance;
	}

	/**
	 * Completes a pending connection: the session token id is removed from both the allowed map
	 * and the cluster allocation cache, so each id can open a stream once. The state becomes OPEN,
	 * its timeout is cancelled and its error count is reset. Returns null if the id was not
	 * pending or the pair has no state.
	 */
	public StreamState streamOpened(SessionToken session) {
		StreamState state = null;
		if (session != null) {
			ConnectionToken token = m_allowed_tokens.remove(session
					.getIDNumber());
			// Runs whether or not the id was allowed, so the cluster entry is released even when
			// no local token matched.
			m_servers_by_session_tokenid.remove(session.getIDNumber());
			if (token != null) {
				state = m_streams.get(token);
				if (state != null) {
					state.state = StreamState.OPEN;
					state.session_token = null;
					if (state.connect_timeout != null) {
						state.connect_timeout.cancel();
						state.connect_timeout = null;
					}
					state.error_count = 0;
					// Rewrites the cluster entry with the same connection id so other nodes see
					// the connection as live.
					m_streams_cache.put(token.toString(), state.cid);
					return state;
				}
			}
		}
		return null;
	}

	/**
	 * Same consumption of the pending token as streamOpened, but marks FAILED and increments
	 * error_count. The state stays in m_streams, so repeated failures of one pair accumulate in
	 * the count.
	 */
	public StreamState streamFailed(SessionToken session) {
		StreamState state = null;
		if (session != null) {
			ConnectionToken token = m_allowed_tokens.remove(session
					.getIDNumber());
			if (token != null) {
				state = m_streams.get(token);
				if (state != null) {
					state.state = StreamState.FAILED;
					state.session_token = null;
					if (state.connect_timeout != null) {
						state.connect_timeout.cancel();
						state.connect_timeout = null;
					}
					state.error_count++;
					m_streams_cache.put(token.toString(), state.cid);
					return state;
				}
			}
		}
		return null;
	}

	/**
	 * Forgets a pair completely: its cluster cache entry, its local state and any allowed tokens
	 * that still point at it.
	 */
	public void streamDropped(StreamID stream, ControlID client) {
		StreamState state = null;
		ConnectionToken token = new ConnectionToken(stream, client);
		m_streams_cache.remove(token.toString());
		state = m_streams.remove(token);
		if (state != null) {
			// cancel the pending connect timeout task
			if(state.connect_timeout != null) {
				state.connect_timeout.cancel();
			}                                                                       
		}

		// Allowed tokens are keyed by session id, not by pair, so they cannot be removed by key.
		// Several session ids can map to the same pair if it was opened more than once, so the
		// scan removes every match.
		if (m_allowed_tokens.containsValue(token)) {
			// remove from allowed
			synchronized (m_allowed_tokens) {
				Iterator<ConnectionToken> it = m_allowed_tokens.values()
						.iterator();
				while (it.hasNext()) {
					ConnectionToken tk = it.next();
					if (tk.equals(token)) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Registers a connection attempt for a pair and returns its state in OPENING, or null if any
	 * argument is null. An existing state for the pair is reused and its fields overwritten, so a
	 * retry keeps error_count. The session id is then recorded as allowed so streamOpened or
	 * streamFailed can later find the pair.
	 */
	public StreamState openingStream(SessionToken session, StreamID stream_id,
			ControlID client_id) {
		StreamState stream_state = null;
		if (session == null || stream_id == null || client_id == null) {
			return stream_state;
		}

		// add to the streams repository
		StreamState state = m_streams
				.get(new ConnectionToken(stream_id, client_id));
		// ConnectionToken has value equality, so this new instance addresses the same entry as the
		// one used for the lookup above.
		ConnectionToken token = new ConnectionToken(stream_id, client_id);
		if (state == null) {
			state = new StreamState();
			m_streams.put(token, state);
		}

		state.cid = session.getConnectionID();
		state.session_token = session;
		state.session_type = session.getType();
		state.session_protocol = session.getProtocol();
		state.start_time = System.currentTimeMillis();
		state.state = StreamState.OPENING;

		// add to allowed tokens
		m_allowed_tokens.put(session.getIDNumber(), new ConnectionToken(
				stream_id, client_id));

		m_streams_cache.put(token.toString(), state.cid);
		stream_state = state;

		return stream_state;
	}

	public void streamError(StreamID stream_id, ControlID client_id) {
		StreamState state;
		state = getStreamState(stream_id, client_id);
		if (state != null) {
			state.state = StreamState.ERROR;
			m_streams_cache.put(new ConnectionToken(stream_id, client_id).toString(), state.cid);
		}
	}

	/**
	 * Goes through openingStream and then replaces OPENING with REPAIRING. The cache is written
	 * again with the same connection id. Returns null when any argument, including the session, is
	 * null.
	 */
	public StreamState repairingStream(SessionToken session, StreamID stream_id, 
			ControlID client_id) {
		StreamState stream_state = null;
		if (stream_id == null || client_id == null) {
			return stream_state;
		}

		stream_state = openingStream(session, stream_id, client_id);
		if (stream_state != null) {
			stream_state.state = StreamState.REPAIRING;
			m_streams_cache.put(new ConnectionToken(stream_id, client_id).toString(), stream_state.cid);
		}
		return stream_state;
	}

	public int getState(StreamID stream_id, ControlID client_id) {
		return getState(new ConnectionToken(stream_id, client_id));
	}

	public int getState(ConnectionID connection) {
		return getState(new ConnectionToken(connection.getStream(), connection
				.getClient()));
	}

	/**
	 * Returns -1 for a null token and CLOSED for a pair with no local state, so callers cannot
	 * tell an unknown pair from a closed one.
	 */
	private int getState(ConnectionToken token) {
		if (token == null) {
			return -1;
		}
		StreamState state = null;
		state = m_streams.get(token);
		if (state != null) {
			return state.state;
		} else {
			return StreamState.CLOSED;
		}
	}

	/**
	 * -1 means the session id is not pending; once streamOpened or streamFailed consumes it, this
	 * returns -1 even though the pair still has a state.
	 */
	public int getState(SessionToken session) {
		if (m_allowed_tokens.containsKey(session.getIDNumber())) {
			ConnectionToken token = m_allowed_tokens.get(session.getIDNumber());
			return getState(token);
		} else {
			return -1;
		}
	}

	public Set<ConnectionID> getAllStreams() {
		Set<ConnectionID> set = new HashSet<ConnectionID>();

		StreamState state;
		// The size check skips taking the lock when the map is empty.
		if (m_streams.size() > 0) {
			synchronized (m_streams) {
				for (Iterator<Map.Entry<ConnectionToken, StreamState>> entries = m_streams
						.entrySet().iterator(); entries.hasNext();) {
					state = entries.next().getValue();
					set.add(state.cid);
				}
			}
		}

		return set;
	}

	public Set<ConnectionID> getAllStreams(StreamID stream_id) {
		Set<ConnectionID> set = new HashSet<ConnectionID>();
		ConnectionToken token;
		StreamState state;

		synchronized (m_streams) {
			Set<ConnectionToken> tokens = m_streams.keySet();
			for (Iterator<ConnectionToken> it = tokens.iterator(); it.hasNext();) {
				token = it.next();
				if (token.getStream().equals(stream_id)) {
					state = m_streams.get(token);
					if (state != null) {
						set.add(state.cid);
					}
				}
			}
		}
		return set;
	}
	
	/**
	* returns the cached connections of the given stream. cache keys:  streamid::clientid 
	*/	
	public Set<ConnectionID> getAllStreamsInCluster(StreamID stream_id) {
		Set<ConnectionID> set = new HashSet<ConnectionID>();
		String[] strArray;
		
		Iterator<Cache.Entry<String, ConnectionID>> it = m_streams_cache.iterator();						
		while (it.hasNext()) {
			Cache.Entry<String, ConnectionID> entry = it.next();
			strArray = entry.getKey().split("::");

			if (strArray.length > 1 && strArray[0].equals(stream_id.toString())
				&& entry.getValue() != null) {
				set.add(entry.getValue());
			}
		}		
		
		return set;
	}

	/**
	* returns all cached streams. keys:  streamid::clientid 
	*/	
	public List<Cache.Entry<String, ConnectionID> > getAllStreamsInCluster() {
		List<Cache.Entry<String, ConnectionID> > list = new ArrayList<Cache.Entry<String, ConnectionID> >();
		
		Iterator<Cache.Entry<String, ConnectionID>> it = m_streams_cache.iterator();						
		while (it.hasNext()) {
			Cache.Entry<String, ConnectionID> entry = it.next();

			list.add(entry);
		}		
		
		return list;
	}	
	
	public Set<ConnectionID> getAllStreams(ControlID client_id) {
		Set<ConnectionID> set = new HashSet<ConnectionID>();
		ConnectionToken token;
		StreamState state;

		synchronized (m_streams) {
			Set<ConnectionToken> tokens = m_streams.keySet();
			for (Iterator<ConnectionToken> it = tokens.iterator(); it.hasNext();) {
				token = it.next();
				if (token.getClient().equals(client_id)) {
					state = m_streams.get(token);
					if (state != null) {
						set.add(state.cid);
					}
				}
			}
		}
		return set;
	}

	public ConnectionID getConnection(StreamID stream_id, ControlID client_id) {
		StreamState state = m_streams
				.get(new ConnectionToken(stream_id, client_id));
		if (state != null) {
			return state.cid;
		}
		return null;
	}

	public StreamState getStreamState(StreamID stream_id, ControlID client_id) {
		return getStreamState(new ConnectionToken(stream_id, client_id));
	}

	public StreamState getStreamState(ConnectionID connection) {
		return getStreamState(new ConnectionToken(connection.getStream(),
				connection.getClient()));
	}

	private StreamState getStreamState(ConnectionToken token) {
		if (m_streams.containsKey(token)) {
			return m_streams.get(token);
		}
		return null;
	}

	/**
	 * Resolves only while the session id is still pending in m_allowed_tokens; it returns null
	 * after the id is consumed even if the pair's state remains.
	 */
	public StreamState getStreamState(int token_id) {
		if (m_allowed_tokens.containsKey(token_id)) {
			ConnectionToken token = m_allowed_tokens.get(token_id);
			if (m_streams.containsKey(token)) {
				return m_streams.get(token);
			}
		}
		return null;
	}

	public boolean doesStreamExist(StreamID stream_id, ControlID client_id) {
		return m_streams.containsKey(new ConnectionToken(stream_id, client_id));
	}

	public boolean doesStreamExist(ConnectionID connection) {
		return doesStreamExist(connection.getStream(), connection.getClient());
	}

	/**
	 * session_token is cleared on open or failure, so this is non-null only for a pending session.
	 */
	public SessionToken getSessionToken(int token_id) {
		StreamState state;
		if ((state = getStreamState(token_id)) != null) {
			return state.session_token;
		}
		return null;
	}
	
	/**
	 * A connection is orphaned when it is open, its client is not the stream owner, and no open
	 * owner connection exists for the same stream. For each candidate, findIncomingStream rescans
	 * the map, so the cost grows with the square of the connection count. The nested lock is
	 * re-entrant.
	 */
	public Set<ConnectionID> getOrphanedStreams() {
		Set<ConnectionID> set = new HashSet<ConnectionID>();
		ConnectionToken token;
		StreamState state;
		
		synchronized (m_streams) {
			Set<ConnectionToken> tokens = m_streams.keySet();
			for (Iterator<ConnectionToken> it = tokens.iterator(); it.hasNext();) {
				token = it.next();
				state = m_streams.get(token);
				// if stream is open and we don't have an incoming stream with the
				// same name then the stream is orphaned
				if(StreamState.isOpen(state.state) && isOutgoingStream(state.cid)) {
					if(!findIncomingStream(token.getStream())) {
						set.add(state.cid);
					}
				}
			}
		}
		return set;
	}
	
	/**
	 * iterates through all of the open streams and returns a set of streams with
	 * no clients attached
	 * 
	 * @return	the connections of open incoming streams without an open outgoing stream
	 */
	public Set<ConnectionID> getStreamsWithoutClients() {
		Set<ConnectionID> set = new HashSet<ConnectionID>();
		ConnectionToken token;
		StreamState state;
		
		synchronized (m_streams) {
			Set<ConnectionToken> tokens = m_streams.keySet();
			for (Iterator<ConnectionToken> it = tokens.iterator(); it.hasNext();) {
				token = it.next();
				state = m_streams.get(token);
				// Mirror of getOrphanedStreams: open owner connections for which
				// findOutgoingStream finds no open viewer connection.
				if(StreamState.isOpen(state.state) && isIncomingStream(state.cid)) {
					if(!findOutgoingStream(token.getStream())) {
						set.add(state.cid);
					}
				}
			}
		}
		return set;
	}
	
	/**
	 * helper method for getOrphanedStreams. Looks for any incoming stream that matches 
	 * the id parameter
	 * 
	 * @return	true if incoming stream exists and is open
	 */
	private boolean findIncomingStream(StreamID id) {
		ConnectionToken token;
		StreamState state;
		
		synchronized (m_streams) {
			Set<ConnectionToken> tokens = m_streams.keySet();
			for (Iterator<ConnectionToken> it = tokens.iterator(); it.hasNext();) {
				token = it.next();
				state = m_streams.get(token);
				if(id.equals(token.getStream())) {
					if(isIncomingStream(state.cid) && StreamState.isOpen(state.state)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * helper method for getStreamsWithoutClients. Looks for any outgoing stream that matches 
	 * the id parameter
	 * 
	 * @return	true if an outgoing stream exists and is open
	 */
	private boolean findOutgoingStream(StreamID id) {
		ConnectionToken token;
		StreamState state;
		
		synchronized (m_streams) {
			Set<ConnectionToken> tokens = m_streams.keySet();
			for (Iterator<ConnectionToken> it = tokens.iterator(); it.hasNext();) {
				token = it.next();
				state = m_streams.get(token);
				if(id.equals(token.getStream())) {
					if(isOutgoingStream(state.cid) && StreamState.isOpen(state.state)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * checks if the connection's client is the owner of its stream.
	 * 
	 * @param connection_id
	 * @return	true if the client owns the stream
	 */
	private boolean isIncomingStream(ConnectionID connection_id) {
		// Direction is derived only from ownership: a connection is incoming exactly when its
		// client equals the stream's owner.
		if(connection_id.getClient().equals(connection_id.getStream().getOwner())) {
			return true;
		}
		return false;
	}
	
	/**
	 * returns true if the connection's client is not the owner of its stream
	 * @param connection_id
	 * @return	true if the connection is not incoming
	 */
	private boolean isOutgoingStream(ConnectionID connection_id) {
		if(isIncomingStream(connection_id)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns the width of the widest string, or 0 for an empty list, for column padding in
	 * stateToString.
	 */
	private int getLongestStringLength(List<String> collection) {
		int len = 0;
		for (String s: collection) {
			if (s.length() > len) {
				len = s.length();
			}
		}
		return len;
	}
	
	
	/**
	 * Produces a multi-line dump of the pending tokens and connections. The key sets are copied
	 * first so the loops work on a snapshot while the live maps may still change. A token or pair
	 * removed in the meantime prints "null" or "(UNKNOWN)" instead of failing.
	 */
	public String stateToString() {
		Formatter out_buf = new Formatter();

		out_buf.format("  StreamStateManager%n");
		Set<Integer> tokids = new HashSet<Integer>(m_allowed_tokens.keySet());
		out_buf.format("    Allowed Tokens, total = %d%n", tokids.size());
		for (Integer token_id: tokids) {
			ConnectionToken token = m_allowed_tokens.get(token_id);
			StreamState state = m_streams.get(token);
			out_buf.format(
				"      Token: " + 
				(state == null ? 
					"null" : (state.session_token == null ? "null" : state.session_token.toString())) +
				"\n");
		}

		Set<ConnectionToken> conns = new HashSet<ConnectionToken>(m_streams.keySet());
		out_buf.format("    Connections, total = %d%n", conns.size());
		// The three lists are filled in the same order, so index i in each refers to the same
		// connection.
		List<String> strms = new LinkedList<>();
		List<String> clnts = new LinkedList<>();
		List<String> stats = new LinkedList<>();
		
		for (ConnectionToken conn_token: conns) {
			StreamState state = m_streams.get(conn_token);
			strms.add("'" + conn_token.getStream().getName() + "'");
			clnts.add("'" + conn_token.getClient().getName() + "'");
			stats.add(state == null ? "(UNKNOWN)" : state.toString());
		}
		
		int strm_len = getLongestStringLength(strms);
		int clnt_len = getLongestStringLength(clnts);
		
		for (int i = 0; i < strms.size(); i++) {
			out_buf.format("      Connection: stream: ");
			// Left-justifies to the widest name: with quoted names "'cam'" (5 characters) and
			// "'lobby'" (7), the format becomes "%-7s" and "'cam'" is padded with two spaces.
			out_buf.format("%-" + strm_len + "s", strms.get(i));
			out_buf.format(" client: ");
			out_buf.format("%-" + clnt_len + "s", clnts.get(i));
			out_buf.format(" State: ");
			out_buf.format("%s", stats.get(i));
			out_buf.format("%n");
		}
		
		out_buf.format("%n");

		return out_buf.toString();
	}
	

/**
 * Value key for one stream and client pair, used for the local map and, through toString, as the
 * cluster cache key "stream::client".
 */
static public class ConnectionToken {
	private StreamID m_stream_id;
	private ControlID m_client_id;

	public ConnectionToken(StreamID stream_id, ControlID client_id) {
		m_stream_id = stream_id;
		m_client_id = client_id;
	}

	public boolean equals(Object o) {
		if (o instanceof ConnectionToken) {
			if (((ConnectionToken) o).m_stream_id.equals(m_stream_id)
					&& ((ConnectionToken) o).m_client_id.equals(m_client_id)) {
				return true;
			}
		}
		return false;
	}

	public ControlID getClient() {
		return m_client_id;
	}

	public StreamID getStream() {
		return m_stream_id;
	}

	/**
	 * Sums the two hashes, so a pair and its swapped counterpart could share a bucket. Equality
	 * still separates them because equals compares each field with its own counterpart.
	 */
	public int hashCode() {
		return (m_client_id != null ? m_client_id.hashCode() : 0) 
			+ (m_stream_id != null ? m_stream_id.hashCode() : 0);
	}

	public String toString() {
		return m_stream_id.toString() + "::" + m_client_id.toString();
	}
}

	/**
	* returns the uuid of the server that allocated the given session token id, if cached
	*/
	public Optional<UUID> serverForSessionTokenId(int tokenId) {
		// Empty when the id was never allocated or was already released by streamOpened.
		return Optional.ofNullable(m_servers_by_session_tokenid.get(tokenId));
	}
	
	/**
	* allocates a random session token id that is not yet in the cache and
	* maps it to this cluster node
	*/
	public int allocateTokenInCluster() {
		// Draws ids uniformly in [0, Integer.MAX_VALUE), so they are never negative.
		int token_id;
		Random generator = new SecureRandom();
		token_id = generator.nextInt(Integer.MAX_VALUE);

		// JCache putIfAbsent returns false when the key already exists, so the loop redraws until
		// it claims an unused id. Because insertion and check are one cache operation, two nodes
		// cannot claim the same id.
		while(!m_servers_by_session_tokenid.putIfAbsent(token_id, m_cluster_node_uuid)) {
			token_id = generator.nextInt(Integer.MAX_VALUE);
		}
		
		return token_id;		
		
	}
}
