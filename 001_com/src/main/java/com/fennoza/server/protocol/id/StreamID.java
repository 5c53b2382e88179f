/*
 * Identifies one stream by number, name, type ("video" or "data"), purpose, owning ControlID,
 * index and UUID, plus a mutable parameter map. Constructors without a number reserve a random one
 * from a set shared by every StreamID, and release puts it back; finalize releases instances
 * dropped unreleased. Equality and hashing come from ID, so streams match on number and name, and
 * ConnectionID.isIncoming compares the owner stored here with its client.
 */
package com.fennoza.server.protocol.id;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 *  ID for a stream <br>
 *   Allocates a new Random id for the stream<br>
 *
 */
//-----------------------------------------------------------------------
public class StreamID extends ID {

	/**
	 * Created by every constructor that takes arguments; the no-argument constructor leaves it and
	 * all other fields unset.
	 */
	protected Map<String, Object> m_stream_params = null;
	protected String m_type = null;
	protected ControlID m_owner = null;
	protected int m_stream_index;
	private UUID m_stream_uuid = null;

	/**
	 * Numbers held by StreamID instances, separate from the ControlID set, and also the lock for
	 * allocation and release.
	 */
	protected static Set<Integer> s_inuse_ids = null;
	static {
		s_inuse_ids = new HashSet<Integer>();
	}

	protected String m_purpose;

	private boolean m_released = false;

	//---------------------------------------------------------------
	public StreamID() {
	}

	//---------------------------------------------------------------
	public StreamID(String name, String type, ControlID owner, int index,
					UUID streamUuid) {
		// Purpose defaults to an empty string; the number comes from getNewID.
		this(getNewID(), name, type, "", owner, index, streamUuid);
	}

	//---------------------------------------------------------------
	public StreamID(String name, String type, String purpose, ControlID owner, int index,
			UUID streamUuid) {
		this(getNewID(), name, type, purpose, owner, index, streamUuid);
	}

	//---------------------------------------------------------------
	public StreamID(int new_id, String name, String type, ControlID owner, int index,
			UUID streamUuid) {
		// A caller-supplied number is used as given and is not added to s_inuse_ids.
		this(new_id, name, type, "", owner, index, streamUuid);
	}

	//---------------------------------------------------------------
	public StreamID(int new_id, String name, String type, String purpose, ControlID owner,
			int index, UUID streamUuid) {
		// Name and type are required; purpose, owner and UUID are accepted as null.
		if ((name == null) || (type) == null) {
			throw new IllegalArgumentException("Args were null");
		}
		// The comparison is exact and case-sensitive, so "Video" is rejected.
		if (!type.equals("video") && !type.equals("data")) {
			throw new IllegalArgumentException("Type not supported");
		}
		m_id = new_id;
		m_name = name;
		m_type = type;
		m_purpose = purpose;
		m_owner = owner;
		m_stream_params = new HashMap<String, Object>();
		m_stream_index = index;
		m_stream_uuid = streamUuid;
	}
	
	//---------------------------------------------------------------
	public String getType() {
		return m_type;
	}

	//---------------------------------------------------------------
	@Override
	public String toString() {
		return new String("(StreamID: " + m_name + ", " + m_type + ", " + m_id + " )");
	}

	//---------------------------------------------------------------
	public ControlID getOwner() {
		return m_owner;
	}

	//---------------------------------------------------------------
	public String getPurpose() {
		return m_purpose;
	}

	//---------------------------------------------------------------
	public Set getParamNames() {
		// Returns the map's live key set, so removing a name through it removes that parameter.
		return m_stream_params.keySet();
	}

	//---------------------------------------------------------------
	public Map<String, Object> getParams() {
		// A read-only view that still reflects later putParam calls.
		return Collections.unmodifiableMap(m_stream_params);
	}

	//---------------------------------------------------------------
	public Object putParam(String name, Object new_value) {
		// Returns the value previously stored under the name, or null if there was none.
		return m_stream_params.put(name, new_value);
	}

	//---------------------------------------------------------------
	public Object getParam(String name) {
		return m_stream_params.get(name);
	}

	//---------------------------------------------------------------
	public int getStreamIndex() {
		return m_stream_index;
	}

	//---------------------------------------------------------------
	public void setStreamIndex(int index) {
		m_stream_index = index;
	}

	//---------------------------------------------------------------
	@Override
	public void release() {
		super.release();
		synchronized(s_inuse_ids) {
			// Removes m_id from the set whether or not getNewID reserved it.
			s_inuse_ids.remove(m_id);
		}
		m_released = true;
	}

	//---------------------------------------------------------------
	protected static int getNewID() {
		int ret_id = 0;
		synchronized(s_inuse_ids) {
			// Same time-seeded draw as ControlID: up to 1000 tries in 0 to Integer.MAX_VALUE minus
			// one, keeping the first number not in use.
			Random r = new Random(System.currentTimeMillis());
			for (int i = 0; i < 1000; ++i) {
				ret_id = r.nextInt(Integer.MAX_VALUE);
				if (!s_inuse_ids.contains(ret_id)) {
					s_inuse_ids.add(ret_id);
					return ret_id;
				}
			}
		}
		throw new IllegalStateException("Could not allocate a new ID, in-use size = " + s_inuse_ids.size()); 
	}

	//---------------------------------------------------------------
	@Override
	protected void finalize() {
		if (!m_released) {
			// Logs a warning, then releases so the number returns to the pool.
			Slf4jLoggerManager.getSystemLogger().warn("StreamID has not been released!!!");
			release();
		}
	}

	//-----------------------------------------------------------------------
	public UUID getStreamUUID() {
		return m_stream_uuid;
	}

	public void setStreamUUID(UUID newUUID) {
		m_stream_uuid = newUUID;
	}

}
