/*
 * Abstract base for this node's view of the cluster. Subclasses supply membership, pinging,
 * fencing, distributed caches and queries, topics, locks and transactions. The concrete methods
 * here turn that data into REST-facing results. Node records are read through the ClusterNodeDAO.
 * buildNodeInfo combines a stored ServerInfo with getNodeStatus (which calls pingNode and
 * isFenced), the session cache and the configured tag list into a ClusterNodeInfo. Static helpers
 * split a node's endpoints into external addresses and ports, and buildControlPortList gathers the
 * connection-dialog ports of every server returned by getServers().
 */
package com.fennoza.server.cluster;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.rbac.CacheStore;
import com.fennoza.server.firmware.ClusterFirmwareStatus;
import com.fennoza.server.firmware.StoredFirmwareDescription;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.tms.cache.EncoderMediaInfoCache;
import com.fennoza.server.webservices.rest.model.ClusterNodeInfo;
import com.fennoza.server.webservices.rest.model.ClusterNodeStatus;
import com.fennoza.server.webservices.rest.model.SessionInfo;
import com.fennoza.server.webservices.rest.model.hardware.AnonymousHardwareInfo;
import com.fennoza.utils.function.RunnableWithException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.tuple.Tuple2;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.glassfish.jersey.internal.util.Producer;
import java.sql.SQLException;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;

public abstract class ClusterServer implements ClusterMessageSender {

	public final static String SESSIONS = "sessions";
	public final static String PENDING_SESSIONS = "pending_sessions";
	/**
	 * Nodes whose version compares lower than this in buildNodeInfo are flagged incompatible, and
	 * their sessions, ports and tags are then left out of the result.
	 */
	public final static String MINIMUM_VERSION = "8.0.0";
	/**
	 * Shared with subclasses; the protected database helpers below read node records through it.
	 */
	protected final ClusterNodeDAO clusterNodeDAO;

	/**
	 * Read only in buildNodeInfo, to fetch the currently configured tags that node tags are
	 * filtered against.
	 */
	private ServerSettingDAO serverSettingDAO;

	protected ClusterServer(ClusterNodeDAO clusterNodeDAO, ServerSettingDAO serverSettingDAO) {
		this.clusterNodeDAO = clusterNodeDAO;
		this.serverSettingDAO = serverSettingDAO;
	}

	/**
	 * Any exception from the DAO is logged as a warning and becomes an empty Optional, so callers
	 * cannot tell a missing record from a failed read.
	 */
	protected Optional<ServerInfo> getServerInfoFromDB(UUID uuid) {
		
		Optional<ServerInfo> serverInfo = Optional.empty();

		try {
			
            serverInfo = clusterNodeDAO.get(uuid);
            
        } catch (Exception ex) {
        	Slf4jLoggerManager.getSystemLogger().warn("Caught exception while trying to retreive the serverinfo from the database.", ex);
        }

        return serverInfo;
    }

	/**
	 * A failing DAO call is logged and replaced by an empty set, so callers get no exception from
	 * a database error here.
	 */
	protected Collection<ServerInfo> getAllServerInfoFromDB() {

		try {
			return clusterNodeDAO.list();
		} catch (Exception ex) {
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception while trying to retreive the serverinfo from the database.", ex);
		}
		return Collections.emptySet();
	}
	public abstract Set<ServerInfo> getServers(String role);
	public abstract Set<ServerInfo> getServers();
	public abstract Optional<ServerInfo> getServer(UUID uuid);
	public abstract Optional<ServerInfo> getServer(String hostId);
	public abstract void notifyLicenceUpdate();
	public abstract void notifyCAMSUpdate();
	public abstract void setBalancingPolicy(ClusterBalancingPolicy policy);
	public abstract Cache<String, Map<String, List<String>>> getEncoderEventsCache();

	/**
	 * Loads the stored record for uuid, or builds a fresh one from the internal_ip,
	 * cluster_node_name and cluster_node_roles properties. It then overwrites the fields that
	 * describe the running node: hardware info, host id, control ports, licence flag, version,
	 * internal IP and FIPS support. The isIncompatibleVersion argument only reaches a newly built
	 * record; an existing record keeps its stored flag, name and roles. Nothing is saved here; the
	 * caller decides what to do with the result.
	 */
	protected static ServerInfo createOrUpdateServerInfo(ClusterNodeDAO clusterNodeDAO, UUID uuid, String hostId,
		boolean isLicensed, AnonymousHardwareInfo hardwareInfo, boolean fipsSupported, boolean isIncompatibleVersion) {
		
        ServerInfo serverInfo = clusterNodeDAO.get(uuid)
                .orElse(new ServerInfo(uuid, Configuration.getProperty("internal_ip"), hostId, Configuration.getProperty("cluster_node_name"), isLicensed, VersionInfo.getVersion(), false, fipsSupported, isIncompatibleVersion, Configuration.getProperty("cluster_node_roles")));

        serverInfo.setHardwareInfo(hardwareInfo);

        if (!serverInfo.getHostId().equals(hostId)) {
            serverInfo.setHostId(hostId);
        }

        // Control ports are rebuilt from the record's tags on every call, replacing whatever list
        // the record held.
        List<TviEndpoint> ports = new ArrayList<TviEndpoint>();
        IgniteClusterServer.getControlPorts(serverInfo.getTags()).forEach(port -> {
            ports.add(port);
        });

        serverInfo.setControlPorts(ports);
        serverInfo.setLicensed(isLicensed);
        serverInfo.setVersion(VersionInfo.getVersion());
        serverInfo.setInternalIp(Configuration.getProperty("internal_ip"));
        serverInfo.setFipsSupported(fipsSupported);
        return serverInfo;
	}
	
	public abstract UUID getUUID();
	public abstract long getClusterUptime();
	public abstract int getClusterNodeCount();
	public abstract RSAPublicKey getJWTKey(String kid);
	public abstract Map<String, RSAPublicKey> getJWTKeys();
	public abstract void setJWTKey(String kid, RSAPublicKey x509Certificate);
	public abstract Cache<String, ConnectionID> getStreamStateCache();
	public abstract Cache<Integer, UUID> getSessionTokenCache();
    public abstract Cache<String, Map<ControlID, ConnectionData>> getSenderCache();
    public abstract Cache<String, ConnectionData> getReceiverCache();
	public abstract Cache<String, Tuple2<Tuple2<ControlID, ConnectionData>, Tuple2<ControlID, ConnectionData>>> getRouterCache();
	public abstract ControlLookup.SessionCache getSessionCache();
	public abstract Cache<UUID, ComponentInfo> getComponentInfoCache();
	public abstract Cache<UUID, EncoderSettings> getEncoderSettingsCache();
	public abstract Cache<String, Integer> getLicenceCountCache();
	public abstract Cache<UUID,ClusterFirmwareStatus> getFirmwareUpdateCache();
	public abstract Cache<String, StoredFirmwareDescription> getFirmwareDescriptionCache();
	public abstract EncoderMediaInfoCache getEncoderMediaInfoCache();
	public abstract boolean pingNode(UUID uuid);
	public abstract void handleSystemEvent(SystemEvent systemEvent) throws SystemEventProcessException;
	
	@SuppressWarnings("hiding")
	public abstract <K, V> Cache<K, V> buildCache(String name);
	public abstract <K, V> Cache<K, V> buildCache(String name, Class<K> keyClass, Class<V> valueClass, Class<?>[] entitylist, Map<String, String> superlongindexes, List<String> singlelongindex);
	public abstract <K, V> Cache<K, V> buildCache(String name, Supplier<? extends CacheStore<K, V>> factory, Class<K> keyClass, Class<V> valueClass, Class<?>[] entityList, Map<String, String> superLongIndexes, List<String> singleLongIndexes);
	public abstract <K, V> Cache<K, V> buildCache(String name, Supplier<? extends CacheStore<K, V>> cacheStoreFactorySupplier);
	public abstract <T, K, V> Function<T, V> buildQuery(Cache<K, V> cache, Class<V> clazz, String indexName);
	public abstract <T, K, V> Function<T, List<V>> buildQueryList(Cache<K, V> cache, Class<V> clazz, String indexName);
	public abstract <K, V> Supplier<List<V>> buildQueryListNoArgs(Cache<K, V> cache, Class<V> clazz, String indexName);
	public abstract <T1, T2, K, V> BiFunction<T1, T2, List<V>> buildBiQueryList(Cache<K, V> cache, Class<V> clazz, String indexName);

	/**
	 * Returns information about this server.
	 * @return Information about this server.
	 */
	public abstract ServerInfo getServerInfo();
	
	/**
	 * Notifies cluster that something has updated.
	 * @param namespace The namespace of the update.
	 * @param data Data to send with the update.
	 */
	public abstract void notifyClusterUpdate(String namespace, ServerInfo data);
	
	/**
	 * Notifies cluster that something has updated.
	 * @param namespace The namespace of the update.
	 */
	public abstract void notifyClusterUpdate(String namespace);

	/**
	 * Redeclared abstract so each concrete cluster must provide its own drop-stream handling for
	 * the ClusterMessageSender contract.
	 */
	@Override
	public abstract boolean sendDropStream(StreamID id, String reason, Collection<String> sources, ControlID transientSenderId, String sessionName);

	/**
	 * Build a list of control ports for the connection dialogs.
	 * 
	 * This method will return the control, secure control and mux ports of all servers,
	 * each tagged with the tags of its server.
	 * 
	 * @return The set of control ports.
	 */
	public Set<TviEndpoint> buildControlPortList() {
		
		// Collected in a HashSet, so endpoints from different servers that are equal under
		// TviEndpoint's equals and hashCode end up as one entry.
		Set<TviEndpoint> portList = new HashSet<TviEndpoint>();
		
		getServers().forEach(serverInfo -> {
			
			List<TviEndpoint> ports = serverInfo.getControlPorts();
			
			// Only CONTROL, SECURE_CONTROL and MUX ports pass; every other purpose is dropped.
			ports.stream()
				.filter(port -> {
					return (port.getPortObject().getType() == PortPurpose.CONTROL || 
						port.getPortObject().getType() == PortPurpose.SECURE_CONTROL || 
						port.getPortObject().getType() == PortPurpose.MUX);
				}).forEach(endpoint -> {
					// Each kept endpoint is given its own node's tags before it is added to the
					// set.
					endpoint.setTags(serverInfo.getTags());
					portList.add(endpoint);
				});
		});
		
		return portList;
	}
	public abstract void removeNode(UUID uuid);
	public abstract EncoderEventsManager.EncoderEventsRegister getEncoderEventsRegister();

	/**
	 * Ask the cluster to reload all the data of a cache. The underlying implementation of this will depend on the nature of the cluster.
	 * @param cache The cluster specific implementation of the cache - which is returned from the buildCache() call.
	 */
	public abstract <K, V> void reloadCache(Cache<K, V> cache);
	public abstract List<ClusterNodeInfo> getClusterNodeInfo() throws SQLException;
	public abstract Optional<ClusterNodeInfo> getClusterNodeInfo(UUID uuid) throws SQLException;
	public abstract boolean isNodeTheOldest();

	/**
	 * Builds one ClusterNodeInfo per stored node record in the DAO's iteration order. Unlike
	 * getAllServerInfoFromDB, an SQLException from the DAO or from buildNodeInfo reaches the
	 * caller instead of being logged.
	 */
	protected List<ClusterNodeInfo> getClusterNodeInfo(ClusterNodeDAO clusterNodeDAO) throws SQLException {

		List<ClusterNodeInfo> dtoList = new ArrayList<ClusterNodeInfo>();
		Set<ServerInfo> serverList = clusterNodeDAO.list();
		Iterator<ServerInfo> serverIterator = serverList.iterator();

		while (serverIterator.hasNext()) {

			ServerInfo serverInfo = serverIterator.next();
			ClusterNodeInfo clusterNodeInfo = buildNodeInfo(serverInfo);
			dtoList.add(clusterNodeInfo);
		}

		return dtoList;
	}

	/**
	 * Fills the REST model for one node. A node older than MINIMUM_VERSION has its incompatible
	 * flag set on the passed ServerInfo itself. For such a node only the flag, name, UUID, status,
	 * version and roles are filled. Sessions, external addresses, ports, FIPS support and tags are
	 * added only for compatible nodes.
	 */
	protected ClusterNodeInfo buildNodeInfo(ServerInfo serverInfo) throws SQLException {
		ClusterNodeInfo clusterNodeDTO = new ClusterNodeInfo();
		
		// Example: a node reporting 7.4.0 compares below 8.0.0 and is flagged. A node at 8.0.0 or
		// later is left as stored, so a flag that was already true stays true.
		if (VersionCompare.compareVersions(serverInfo.getVersion(), MINIMUM_VERSION) < 0) {
			serverInfo.setIncompatibleVersion(true);
		}
		clusterNodeDTO.setIncompatible(serverInfo.isIncompatibleVersion());
		clusterNodeDTO.setName(serverInfo.getFriendlyName());
		clusterNodeDTO.setUuid(serverInfo.getUuid().toString());
		// getNodeStatus pings the node and may ask whether it is fenced, so building the info
		// contacts each node once.
		clusterNodeDTO.setStatus(getNodeStatus(serverInfo));
		clusterNodeDTO.setVersion(serverInfo.getVersion());
		clusterNodeDTO.setNodeRoles(serverInfo.getNodeRoles());

		if (!serverInfo.isIncompatibleVersion()) {
			// Only encoder and viewer sessions hosted on this node are listed; the numeric session
			// id is turned into a string for the REST model.
			List<SessionInfo> sessionList = getSessionCache().getByNode(serverInfo.getUuid()).stream()
				.filter(x -> Objects.equals(x.role, "encoder") || Objects.equals(x.role, "viewer"))
				.map(x -> new SessionInfo(x.sessionName, Integer.toString(x.sessionId), x.role, x.state))
				.collect(Collectors.toList());
			
			clusterNodeDTO.setSessions(sessionList);
			clusterNodeDTO.setIncompatible(serverInfo.isIncompatibleVersion());
			clusterNodeDTO.setExternalAddresses(extractExternalAddresses(serverInfo.getControlPorts()));
			// extractPorts keys ports by type, so when several external endpoints share a type
			// only the last one iterated survives.
			clusterNodeDTO.setPorts(extractPorts(serverInfo.getControlPorts()).values());
			clusterNodeDTO.setFipsSupported(serverInfo.isFipsSupported());
			// Node tags are intersected with the tags currently held in server settings, so a tag
			// removed from settings disappears from every node's info.
			Set<Object> validTags = new HashSet<Object>(serverSettingDAO.getTags());
			clusterNodeDTO.setTags(serverInfo.getTags().stream().filter(validTags::contains).collect(Collectors.toSet()));
		}
		
		return clusterNodeDTO;
	}

	/**
	 * Maps licence, version compatibility, a live ping and fencing to one status. A licensed,
	 * compatible node is FENCED or ONLINE when it answers and OFFLINE when it does not.
	 * Incompatibility is checked before licensing: an incompatible node is INCOMPATIBLE or
	 * OFFLINE_INCOMPATIBLE whether licensed or not. Only a compatible unlicensed node gets
	 * UNLICENSED or OFFLINE_UNLICENSED. Fencing is consulted only for licensed, compatible nodes
	 * that respond.
	 */
	public ClusterNodeStatus getNodeStatus(ServerInfo serverInfo) {
		boolean isNodeAlive = pingNode(serverInfo.getUuid());

		if (serverInfo.isLicensed() && !serverInfo.isIncompatibleVersion()) {
			if (isNodeAlive)
			{
				if (isFenced(serverInfo.getUuid())) {
					return ClusterNodeStatus.FENCED;
				} else {
					return ClusterNodeStatus.ONLINE;
				}
			}
			return ClusterNodeStatus.OFFLINE;
		} else {
			if (serverInfo.isIncompatibleVersion()) {
				if (isNodeAlive) {
					return ClusterNodeStatus.INCOMPATIBLE;
				}
				return ClusterNodeStatus.OFFLINE_INCOMPATIBLE;
			}
			if (isNodeAlive) {
				return ClusterNodeStatus.UNLICENSED;
			}
			return ClusterNodeStatus.OFFLINE_UNLICENSED;
		}
	}

	/**
	 * Extract a list of external addresses from the list of endpoints
	 * @param endpoints The endpoints to extract from
	 * @return a set of external addresses
	 */
	protected static Set<String> extractExternalAddresses(List<TviEndpoint> endpoints)  {

		Set<String> externalAddresses = new HashSet<String>();
		Iterator<TviEndpoint> iterator = endpoints.iterator();
		
		while(iterator.hasNext()) {

			TviEndpoint endPoint = iterator.next();
			// An endpoint whose external flag is unknown aborts the whole extraction with
			// IllegalStateException rather than being skipped.
			Boolean isExternalAddress = endPoint.isExternalAddress();
			
			if (isExternalAddress == null) {
				 throw new IllegalStateException("Could not determine whether internal or external address");
			}

			if (isExternalAddress != null && isExternalAddress == true) {
				// Addresses are deduplicated, so several external ports on one address yield a
				// single entry.
				externalAddresses.add(endPoint.getAddress());
			}
		}

		return externalAddresses;
	}

	/**
	 * Extract a list of ports from the list of endpoints
	 * @param endpoints The endpoints to extract from
	 * @return a map of ports
	 */
	public static Map<PortType, Port> extractPorts(List<TviEndpoint> endpoints) {

		Map<PortType, Port> ports = new HashMap<PortType, Port>();
		Iterator<TviEndpoint> iterator = endpoints.iterator();
		
		while(iterator.hasNext()) {

			TviEndpoint endPoint = iterator.next();
			// As in extractExternalAddresses, an endpoint whose external flag is unknown makes the
			// whole call throw.
			Boolean isExternalAddress = endPoint.isExternalAddress();
			
			if (isExternalAddress == null) {
				 throw new IllegalStateException("Could not determine whether internal or external address");
			}

			// Internal endpoints are skipped. For an external one, its Port is stored under its
			// port type, so a later endpoint of the same type replaces an earlier one.
			if (isExternalAddress) {
				Port port = endPoint.getPortObject();
				ports.put(port.getPortTypeObject(), port);
			}
		}
		return ports;
	}

	public abstract Optional<X509Certificate> getWebAPICertificate(ServerInfo serverInfo);
	public abstract void setWebAPICertificate(X509Certificate x509Certificate);
	public abstract boolean isFenced(UUID uuid);
	public abstract boolean otherServersReachable();
	public abstract Optional<Long> getTime(UUID uuid);
	public abstract void releaseResources();
	public abstract void fence(UUID uuid);
	public abstract void unfence(UUID uuid);
	public abstract int forceBalance(boolean triggerException);

	/**
	 * Takes this node's info, changes only the licence flag and passes it to updateServerInfo,
	 * whose subclass implementation decides how the change is stored or shared.
	 */
	public void updateServerInfoLicence(boolean isLicensed) {
		ServerInfo serverInfo = getServerInfo();
		serverInfo.setLicensed(isLicensed);
		updateServerInfo(serverInfo);
	}
	
	public abstract Optional<List<ConnectionProfile>> getEncoderConnectionProfiles(UUID clusterNodeUUID);
	public abstract void setEncoderConnectionProfiles(UUID clusterNodeUUID, List<ConnectionProfile> connectionProfiles);
	public abstract void removeEncoderConnectionProfiles(UUID clusterNodeUUID);
	
	/**
	 * Executes transactional queries on the cluster.
	 * 
	 * @param operations Transactional operations.
	 */
	public abstract <E extends Throwable> void doTransactionWithException(RunnableWithException<E> operations) throws E;
	
	/**
	 * Executes transactional queries on the cluster.
	 * 
	 * @param transaction Transactional operations.
	 */
	public abstract void doTransaction(Runnable transaction);
	
	/**
	 * Executes transactional queries on the cluster.
	 * 
	 * @param <T> The class of the returned object.
	 * @param transaction Transactional operations.
	 * @return Result of the transaction.
	 */
	public abstract <T> T doTransaction(Producer<T> transaction);

	public abstract void updateServerInfo(ServerInfo serverInfo);

	/**
	 * Sends a message to all servers on the specified topic.
	 * 
	 * @param <T> Class of the data.
	 * @param topic The topic to send the message on.
	 * @param data The data of the message.
	 */
	public abstract <T> void sendToTopic(MessageTopic topic, T data);
	
	/**
	 * Listens to all messages sent to the specified topic.
	 * 
	 * @param <T> Class of the data.
	 * @param topic The topic to listen to.
	 * @param listener Call when a message is received on the topic.
	 */
	public abstract <T> void listenToTopic(MessageTopic topic, Consumer<T> listener);

	/**
	 * Get a lock with the specified name that is valid across the cluster.
	 * @return A lock object that is valid across the cluster.
	 */
	public abstract Lock getClusterLock(String name);
}
