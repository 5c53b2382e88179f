/*
 * Tracks control sessions in two ways: in-memory maps of session objects held by this server, and
 * a pluggable SessionCache of cluster-wide Session records keyed by session name. Name-based
 * queries resolve a record in the cache first, then use its sessionId to reach the live
 * ControlSession in the local map, so a record whose session lives on another node finds nothing
 * locally. One shared instance is created by init or replaced by setInstance. setSessionCache must
 * run before any cache-backed call, because those use the cache field without a null check. Local
 * registration writes both the map and the cache; remote registration writes only the maps.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.server.session.SendException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Stores open local and remote control sessions.
 * <p>
 * Should be accessed using the singleton methods.
 *
 */
public class ControlLookup {
    /**
     * Keyed by each session's ID number; registerRemoteControlSession also stores
     * RemoteControlSession entries here under their control ID number, so this map is not
     * local-only.
     */
    private Map<Integer, ControlSession> m_sessions_by_id = new ConcurrentHashMap<>(); // sessions to local clients
    /**
     * Keyed by getRemoteSessionId rather than by the control ID number used in m_sessions_by_id.
     */
    private Map<Integer, RemoteControlSession> m_remote_sessions_by_id = new ConcurrentHashMap<>(); // sessions on remote servers
    /**
     * Null until setSessionCache runs.
     */
    private SessionCache m_sessions_cache;
    /**
     * This node's cluster UUID, stamped into every Session written by updateSessionsCache and used
     * to pick out this node's records.
     */
    private UUID m_cluster_server_uuid;
    /**
     * Shared instance; null until init or setInstance is called.
     */
    private static ControlLookup control_state;

    /**
     * Returns the map's live values view, so it reflects later registrations and removals and
     * includes remote sessions registered here.
     */
    public Collection<ControlSession> getLocalControlSessions() {
        return m_sessions_by_id.values();
    }

    public static void init() {
        // Any existing instance and its registered sessions are discarded, not carried over.
        control_state = new ControlLookup();
    }

    public void setSessionCache(SessionCache m_sessions_cache, UUID m_cluster_server_uuid) {
        this.m_sessions_cache = m_sessions_cache;
        this.m_cluster_server_uuid = m_cluster_server_uuid;
    }

    public static ControlLookup instance() {
        return control_state;
    }

    public static void setInstance(ControlLookup cl) {
        control_state = cl;
    }

    private void updateSessionsCache(ControlSession session) {
        // Keyed by the ID's name, not its number; each call builds a fresh Session snapshot, and
        // the put replaces any earlier record under that name.
        m_sessions_cache.put(session.getID().getName(), new Session(m_cluster_server_uuid, session));
    }

    private void removeFromSessionsCache(ControlSession session) {
        m_sessions_cache.remove(session.getID().getName());
    }

    public Optional<String> getPrincipal(String session) {
        // Empty when the name is not cached, and also when the record's principalName is null,
        // since Optional.map turns a null result into empty.
        return m_sessions_cache.get(session).map(v -> v.principalName);
    }

    public boolean isConnectedLocally(String session) {
        // True only for an authenticated record whose server equals this node's UUID; the null
        // check keeps a missing server from failing the comparison, and an unknown name gives
        // false.
        return m_sessions_cache.get(session).map(s ->
                s.authenticated &&
                        s.server != null &&
                        s.server.equals(m_cluster_server_uuid)).orElse(false);
    }

    public boolean isConnectedToCluster(String session) {
        // Unlike isConnectedLocally, any authenticated record counts, whichever node holds it.
        return m_sessions_cache.get(session).map(s -> s.authenticated).orElse(false);
    }

    public Optional<String> principalNameForSessionNameInCluster(String session) {
        return m_sessions_cache.get(session).map(s -> s.principalName);
    }

    public long getNumLocalViewerSessions() {
        // Counts this node's records with role "viewer"; the cache method takes the node before
        // the role.
        return m_sessions_cache.countByRoleAndNode(m_cluster_server_uuid, "viewer");
    }

    public long getNumLocalEncoderSessions() {
        return m_sessions_cache.countByRoleAndNode(m_cluster_server_uuid, "encoder");
    }

    public void checkIsActive(String session) {
        // Acts only when the name is cached and its sessionId is also in the local map; otherwise
        // nothing is sent.
        m_sessions_cache.get(session)
                          .map(c -> m_sessions_by_id.get(c.sessionId))
                          .ifPresent(controlSession -> {
                              // A failed keep-alive is swallowed, so the caller gets no signal
                              // either way.
                              try {
                                  controlSession.sendKeepAlive();
                              } catch (SendException e) {
                                  // ignored
                              }
                          });
    }

    public boolean isLocalAndActive(String session) {
        // Resolves the name to its cached record, then checks that record's sessionId against the
        // local map.
        return m_sessions_cache.get(session).map(v -> isLocalAndActive(v.sessionId))
                                            .orElse(false);
    }

    public boolean isLocalAndActive(ControlID controlID) {
        // Goes through the name and the cache, whereas doesExistLocally(ControlID) uses the ID
        // number directly.
        return isLocalAndActive(controlID.getName());
    }

    public boolean isLocalAndActive(int sessionId) {
        ControlSession session;
        // True only when the session is in the local map and reports isActive; a registered remote
        // session also counts if it reports active.
        if ((session = m_sessions_by_id.get(sessionId)) != null &&
                session.isActive()) {
            return true;
        }

        return false;
    }

    public boolean doesExistLocally(int sessionId) {
        return m_sessions_by_id.containsKey(sessionId);
    }

    public boolean doesExistLocally(ControlID controlID) {
        return doesExistLocally(controlID.getIDNumber());
    }

    public boolean doesExistLocally(String session) {
        return m_sessions_cache.get(session).map(v -> doesExistLocally(v.sessionId))
                                            .orElse(false);
    }

    public boolean doesExist(int sessionId) {
        // The v != null test is always true for a present value, so this returns whether getById
        // finds a record on any node.
        return m_sessions_cache.getById(sessionId).map(v -> v != null).orElse(false);
    }

    public boolean doesExist(ControlID controlID) {
        return doesExist(controlID.getIDNumber());
    }

    public boolean doesExist(String session) {
        return m_sessions_cache.get(session).map(v -> v != null).orElse(false);
    }

    public ControlID getControlID(String session) {
        // Returns null, not an Optional, when the name is not cached.
        return m_sessions_cache.get(session).map(v -> v.controlId).orElse(null);
    }

    public ControlID getControlID(int sessionId) {
        return m_sessions_cache.getById(sessionId).map(v -> v.controlId).orElse(null);
    }

    public List<ControlID> getControlIDs(RBACPrincipal principal) {
        // Collects the control IDs of every cached record for the principal's name, across the
        // cluster.
        return m_sessions_cache.getByPrincipal(principal.getName())
                               .stream()
                               .map(v -> v.controlId)
                               .collect(Collectors.toList());
    }

    public Optional<ControlSession> getLocalControlSession(String session) {
        // flatMap yields empty when either the cache or the local map misses.
        return m_sessions_cache.get(session).flatMap(s -> Optional.ofNullable(m_sessions_by_id.get(s.sessionId)));
    }

    public Optional<ControlSession> getLocalControlSession(ControlID controlID) {
        // Bypasses the cache and looks up the local map by ID number.
        return Optional.ofNullable(m_sessions_by_id.get(controlID.getIDNumber()));
    }

    public Optional<ControlSession> getLocalControlSession(int sessionId) {
        return Optional.ofNullable(m_sessions_by_id.get(sessionId));
    }

    public void registerControlSession(@NotNull ControlSession session) {
        // add the control session to the map of control sessions
        ID id = session.getID();
        // A session whose ID number is already present replaces the old entry here and, through
        // its name, in the cache.
        m_sessions_by_id.put(id.getIDNumber(), session);
        updateSessionsCache(session);
    }

    public void removeControlSession(ControlSession session) {
        // A null session is ignored.
        if (session == null) {
            return;
        }

        ID id = session.getID();
        // The entry is dropped by ID number first, for local and remote sessions alike.
        m_sessions_by_id.remove(id.getIDNumber());

        if (session instanceof  RemoteControlSession) {
            // Remote sessions leave the remote map by their remote session ID but keep their cache
            // record; only local sessions are removed from the cache, by name.
            m_remote_sessions_by_id.remove(((RemoteControlSession) session).getRemoteSessionId());
        } else {
            removeFromSessionsCache(session);
        }
    }

    public Optional<ControlSession> removeLocalControlSession(int sessionId) {
        // Touches only the local map; the cache record and any remote-map entry remain.
        return Optional.ofNullable(m_sessions_by_id.remove(sessionId));
    }

    public void clear() {
        // Clears both maps but leaves the session cache untouched.
        m_sessions_by_id.clear();
        m_remote_sessions_by_id.clear();
    }

    public Collection<String> getSessionNamesForPrincipal(RBACPrincipal principal) {
        return m_sessions_cache.getByPrincipal(principal.getName())
                               .stream()
                               .map(v -> v.sessionName)
                               .collect(Collectors.toCollection(LinkedList::new));
    }

    public Collection<Session> getSessionsByRole(String systemIsEncoder) {
        return m_sessions_cache.getByRole(systemIsEncoder);
    }

    public Collection<Session> getLocalSessionsByRole(String systemIsEncoder) {
        return m_sessions_cache.getByRoleAndNode(systemIsEncoder, m_cluster_server_uuid);
    }

    public Optional<Session> getSession(ControlID id) {
        // A null ID yields empty instead of throwing.
        if (id == null) {
            return Optional.empty();
        }
        return getSession(id.getIDNumber());
    }

    public Optional<Session> getSession(int sessionId) {
        return m_sessions_cache.getById(sessionId);
    }

    public Optional<Session> getSession(String sessionId) {
        return m_sessions_cache.get(sessionId);
    }

    public List<String> getLocalSessionNames() {
        return m_sessions_cache.getByNode(m_cluster_server_uuid).stream().map(s -> s.sessionName).collect(Collectors.toList());
    }

    public void updateSession(ControlSession session) {
        updateSessionsCache(session);
    }

    public Optional<UUID> serverForSession(String session) {
        return m_sessions_cache.get(session).map(v -> v.server);
    }

    public void registerRemoteControlSession(RemoteControlSession session) {
        // A remote session goes into both maps, under its remote session ID and under its control
        // ID number, but it is not written to the cache.
        m_remote_sessions_by_id.put(session.getRemoteSessionId(), session);
        m_sessions_by_id.put(session.getControlID().getIDNumber(), session);
    }

    public Optional<RemoteControlSession> getRemoteSessionById(int sessionId) {
        return Optional.ofNullable(m_remote_sessions_by_id.get(sessionId));
    }

    public List<RemoteControlSession> getRemoteSessionsByNode(UUID nodeID) {
        return m_remote_sessions_by_id.values()
                .stream()
                .filter(v -> {
                    UUID parentNode;
                    // Sessions with no parent node are skipped; nodeID must not be null once any
                    // session has a parent node, or equals throws.
                    return (parentNode = v.getParentNode()) != null && nodeID.equals(parentNode);
                })
                .collect(Collectors.toList());
    }

    public long countSessionsOnNode(UUID nodeID, String role) {
        return m_sessions_cache.countByRoleAndNode(nodeID, role);
    }

    public Collection<Session> getSessionsByPrincipalAndRole(String principalName, String role) {
        return m_sessions_cache.getByPrincipalAndRole(principalName, role);
    }

    public Collection<Session> getLocalOnlineEncoderSessions() {
        // Keeps only the authenticated encoder records on this node.
        return getLocalSessionsByRole("encoder")
                        .stream()
                        .filter(s -> s.authenticated)
                        .collect(Collectors.toList());
    }

    public List<Session> getSessionByRoleAndNodes(String role, Set<String> nodes) {
        List<Session> out = new ArrayList<>();
        for (String node : nodes) {
            // Each node string must parse as a UUID, or UUID.fromString throws and no result is
            // returned; records are appended node by node in the set's iteration order.
            out.addAll(m_sessions_cache.getByRoleAndNode(role, UUID.fromString(node)));
        }
        return out;
    }

    public boolean checkAndAddPendingSession(String sessionName, String principalName, int sessionId) {
        // A negative sessionId such as -1 becomes an empty Optional while 0 and above are passed
        // as present, and a null principal name also becomes empty; the cache's answer is returned
        // as is.
        return m_sessions_cache.checkAndAddPendingSession(sessionName, Optional.ofNullable(principalName), sessionId < 0? Optional.empty() : Optional.of(sessionId));
    }

    public Collection<Session> getSessionsByNode(UUID nodeID) {
        return m_sessions_cache.getByNode(nodeID);
    }

    public List<Session> removeSessionsForNode(UUID nodeId) {
        // Removes and returns the node's records from the cache only; the in-memory maps keep
        // their entries.
        return m_sessions_cache.removeAllForNode(nodeId);
    }

    public void clearPendingSession(String sessionName) {
        m_sessions_cache.clearPendingSession(sessionName);
    }

    public boolean updateSessionIfAllowed(ControlSession session, int maxNumSessions) {
        // Wraps the session in a Session snapshot for this node and leaves the limit check to the
        // cache, returning its verdict.
        return m_sessions_cache.updateIfAllowed(new Session(m_cluster_server_uuid, session), maxNumSessions);
    }

    /**
     * Cluster-wide store of Session records keyed by session name. Besides those keys it offers
     * lookups by numeric ID, role, node and principal, plus pending-session and limit-checked
     * update operations.
     */
    public interface SessionCache {
        void put(String sessionName, Session session);
        void remove(String sessionName);
        Optional<Session> get(String sessionName);
        Collection<Session> getByRole(String role);
        Collection<Session> getByRoleAndNode(String role, UUID node);
        /**
         * Takes the node then the role, the reverse of getByRoleAndNode.
         */
        long countByRoleAndNode(UUID node, String role);
        Collection<Session> getByPrincipalAndRole(String principalName, String role);
        Collection<Session> getByPrincipal(String principalName);
        Collection<Session> getByNode(UUID node);
        Optional<Session> getById(int id);
        boolean checkAndAddPendingSession(String sessionName, Optional<String> principalName, Optional<Integer> sessionId);
        List<Session> removeAllForNode(UUID nodeId);
        void clearPendingSession(String sessionName);
        boolean updateIfAllowed(Session session, int maxNumSessions);
        int countLicensedByRole(String role);
    }
}
