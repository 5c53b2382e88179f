/*
 * Keeps a registry of named streams in two places: a local concurrent map of streams on this
 * server, and a cluster-wide cache built through ClusterServer with queries by owner id and by
 * stream type. Registration adds to the local map and then writes the entry, stamped with this
 * node's id, into the cache. Removal, clean-up and clear release the StreamID and delete the cache
 * entry. Lookups by name can target either store, while owner and type searches always go to the
 * cluster cache. A single shared instance is reached through instance(), which is null until init
 * or setInstance has been called.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.xml.data.CameraControlData201;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.cache.Cache;

/**
 * Lookup table for stream names.
 */

public class StreamLookup {

  /**
   * Names under which the owner-id and type queries are built on the cluster cache.
   */
  public static final String STREAM_OWNER_QUERY = "STREAM_OWNER_QUERY";
  public static final String STREAM_TYPE_QUERY = "STREAM_TYPE_QUERY";

  private static StreamLookup s_instance;

  /**
   * Streams local to this server, keyed by stream name.
   */
  private final ConcurrentHashMap<String, StreamID> m_streams;

  /**
   * Holds every registered stream in the cluster, keyed by stream name, with m_owner.m_id and
   * m_type indexed for the two query functions.
   */
  private final Cache<String, StreamID> m_streams_cache;

  /**
   * Written into each StreamID before it is cached, so serverForStream can tell which node owns a
   * stream.
   */
  private final UUID m_cluster_node_id;

  private final Function<Integer, List<StreamID>> m_owner_id_query;
  private final Function<String, List<StreamID>> m_type_query;

  public static void init(ClusterServer cs, UUID node_id) {
    s_instance = new StreamLookup(cs, node_id);
  }

  protected StreamLookup(ClusterServer cs, UUID node_id) {
    // Declares the queryable fields and their Java types; both are also listed as the fields to
    // index.
    final Map<String, String> fields = new HashMap<>();
    fields.put("m_owner.m_id", "java.lang.Integer");
    fields.put("m_type", "java.lang.String");

    m_streams_cache = cs.buildCache("STREAMS", String.class, StreamID.class,
            new Class<?>[] { String.class, StreamID.class, ControlID.class},
            fields, Arrays.asList("m_owner.m_id", "m_type"));

    m_streams = new ConcurrentHashMap<>();

    m_cluster_node_id = node_id;

    m_owner_id_query = cs.buildQueryList(m_streams_cache, StreamID.class,
            STREAM_OWNER_QUERY);
    m_type_query = cs.buildQueryList(m_streams_cache, StreamID.class, STREAM_TYPE_QUERY);
  }

  /**
   * Get singleton instance.
   */
  public static StreamLookup instance() {
    return s_instance;
  }

  public static void setInstance(StreamLookup s) {
    StreamLookup.s_instance = s;
  }

  /**
   * Check if stream exists locally.
   *
   * @param stream_name the stream name
   */
  public boolean doesStreamExist(String stream_name) {
    return m_streams.containsKey(stream_name);
  }

  /**
   * Check if stream exists locally.
   *
   * @param stream_id the stream id
   */
  public boolean doesStreamExist(StreamID stream_id) {
    return m_streams.containsValue(stream_id);
  }

  /**
   * Get the stream ID of this stream name locally
   *
   * @param name the stream name
   * @return the StreamID, or null if not found.
   */
  public StreamID getStreamID(String name) {
    return m_streams.get(name);
  }

  /**
   * Get the stream ID of this stream name in the cluster
   *
   * @param name the stream name
   * @return the StreamID, or null if not found.
   */
  public StreamID getStreamIDInCluster(String name) {
    return m_streams_cache.get(name);
  }

  /**
   * @return all locally connected streams
   */
  public Iterator<StreamID> getAllStreams() {
    // Copies the values into a new list while holding the map's monitor, so the iterator is a
    // snapshot that later changes to the map do not affect.
    synchronized (m_streams) {
      return new ArrayList<>(m_streams.values()).iterator();
    }
  }

  /**
   * @param type the stream type to search
   * @return all streams in the cluster of given type
   */
  public List<StreamID> getAllStreamsInCluster(String type) {
    return m_type_query.apply(type);
  }

  /**
   * @return list of streams that belongs to stream_owner
   */
  public List<StreamID> getAllStreams(ControlID stream_owner) {
    // Queries the cluster cache, so the result includes this owner's streams on other nodes, not
    // just local ones.
    return m_owner_id_query.apply(stream_owner.getIDNumber());
  }

  /**
   * @param eid the encoder ID
   *
   * @return the last seen stream operation data
   */
  public Map<Integer, CameraControlData201> getCameraControlDataByStreamIndex(ControlID eid) {
    final Map<Integer, CameraControlData201> list = new HashMap<>();

    // When several streams share an index, the first one seen wins and later ones are skipped.
    // Streams without a CameraControlData201 under camera_control_data add nothing.
    getAllStreams(eid).forEach(id -> {
      final int sidx = id.getStreamIndex();

      if(list.containsKey(sidx))
        return;

      final Map<String, Object> params;

      if((params = id.getParams()) != null && params.containsKey("camera_control_data")) {
        final Object data = id.getParam("camera_control_data");

        if(data instanceof CameraControlData201) {
          list.put(sidx, (CameraControlData201) data);
        }
      }
    });

    return list;
  }

  public StreamID registerVideoStream(String stream_name, int stream_index, UUID uid, ControlID owner) {
    // A null owner returns null here, while registerDataStream throws IllegalArgumentException for
    // the same input.
    if (owner == null) return null; //TODO throw or log

    StreamID sid = new StreamID(
            stream_name, "video",
            "Video", owner, stream_index, uid);

    StreamID registered = registerStream(sid);
    // A null result means another active local owner holds the name; in that case nothing is
    // cached.
    if (registered != null) updateCache(registered);

    return registered;
  }

  public StreamID registerDataStream(String stream_name, String constructor_string, ControlID owner, int stream_index, UUID uid) {
    if (owner == null) throw new IllegalArgumentException("owner was null");

    StreamID sid = new StreamID(
            stream_name, "data",
            constructor_string, owner, stream_index, uid);

    StreamID registered = registerStream(sid);
    if (registered != null) updateCache(registered);

    return registered;
  }

  private StreamID registerStream(StreamID sid) {
    if (sid == null)
      throw new IllegalArgumentException("args were null");

    // Stream name must be unique across all streams
    if (doesStreamExist(sid)) {
      StreamID prev_sid = getStreamID(sid.getName());

      // Allow registering if it's the same owner
      if (prev_sid.getOwner().equals(sid.getOwner())) {
        // Re-registering for the same owner keeps the existing StreamID; the caller still writes
        // it back to the cache.
        return prev_sid;
      }

      // If some other owner, do not take over ownership
      if (ControlLookup.instance().isLocalAndActive(prev_sid.getOwner())) return null; // TODO throw or log
    }

    m_streams.put(sid.getName(), sid);
    return sid;
  }

  public void updateStream(final StreamID sid, boolean enable) {
    // Only refreshes the cluster cache entry and the owner server stamp; enable is not used.
    updateCache(sid);
  }

  public void removeStream(final String stream_name) {
    // Only streams in the local map are released and dropped from the cache; an unknown name does
    // nothing.
    final StreamID sid = m_streams.remove(stream_name);

    if (sid != null) {
      removeFromCache(sid);

      Slf4jLoggerManager.getSystemLogger().info("Removing registered stream: " + stream_name);
      sid.release();
    }
  }

  public void removeAllStreams(ControlID cid) {
    Slf4jLoggerManager.getSystemLogger().info("Removing All streams for: " + cid.getName());
    // The owner query covers the whole cluster, but removeStream only acts on names found locally,
    // so other nodes' entries are left alone.
    getAllStreams(cid).forEach(sid -> removeStream(sid.getName()));
  }

  /**
   * Cleans any old streams that have been left behind.
   *
   * @param cam_name the camera name / prefix
   */
  public void cleanUp(String cam_name) {
    Iterator<String> it = m_streams.keySet().iterator();
    while (it.hasNext()) {
      final String strm = it.next();

      // Matches the exact name plus five fixed suffixes: for cam1 it purges cam1, cam1-telemetry,
      // cam1-passthru, cam1-hires and cam1-update, but not cam1-other.
      if (strm.equals(cam_name) ||
              strm.equals(cam_name + "-telemetry") ||
              strm.equals(cam_name + "-passthru") ||
              strm.equals(cam_name + "-hires") ||
              strm.equals(cam_name + "-update")) {
        Slf4jLoggerManager.getSystemLogger().warn("Purging closed stream: " + strm);
        final StreamID strm_id = m_streams.get(strm);
        if (strm_id != null) {
          strm_id.release();
          removeFromCache(strm_id);
        }
        // Removing through the key-set iterator is what drops the entry from the map during
        // iteration.
        it.remove();
      }
    }
  }

  /**
   * Every local stream is released and removed from the cache before the map is emptied.
   */
  public void clear() {
    Iterator<StreamID> it = m_streams.values().iterator();

    while(it.hasNext()) {
      StreamID strm_id = it.next();
      if (strm_id != null) {
        strm_id.release();
        removeFromCache(strm_id);
      }
    }

    m_streams.clear();
  }

  public Optional<UUID> serverForStream(String stream_name) {
    // containsKey and get are two separate cache calls.
    if(m_streams_cache.containsKey(stream_name)) {
      return m_streams_cache.get(stream_name).getOwnerServer();
    }

    return Optional.empty();
  }

  private void updateCache(StreamID streamID) {
    // Stamps this node as the owner server before the put, so every cached entry records the node
    // that last registered or updated it.
    streamID.setOwnerServer(m_cluster_node_id);
    this.m_streams_cache.put(streamID.getName(), streamID);
  }

  private void removeFromCache(StreamID streamID) {
    this.m_streams_cache.remove(streamID.getName());
  }
}
