/*
 * Tracks each cluster node's status and the overall cluster status in two caches built by the
 * ClusterServer, and raises a system event through that server whenever a value differs from what
 * was cached on the previous call. runCheck walks every node first, then derives the cluster-wide
 * status and compares it the same way. The caches are the only state kept between calls, so the
 * first call against empty caches reports every node and the cluster as changed. A failed event
 * rolls its cache entry back so the same change is raised again on the next call.
 */
package com.fennoza.server.cluster.ignite.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.webservices.rest.model.ClusterNodeInfo;
import com.fennoza.server.webservices.rest.model.ClusterNodeStatus;
import com.fennoza.server.webservices.rest.model.ClusterStatus;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.SQLException;

import javax.cache.Cache;

public class ClusterStatusEventServiceImpl implements ClusterStatusEventService {
	
	/**
	 * Holds one entry, keyed "previousStatus", with the cluster status last reported.
	 */
	private Cache<String, ClusterStatus> clusterCache;
	
	/**
	 * Status last reported for each node, keyed by node UUID.
	 */
	private Cache<String, ClusterNodeStatus> clusterNodeCache;
	
	private ClusterServer clusterServer;
	
	
	
	public ClusterStatusEventServiceImpl(ClusterServer clusterServer) {
		this.clusterServer = clusterServer;
		clusterCache = clusterServer.buildCache("ClusterStatusEventCache");
		clusterNodeCache = clusterServer.buildCache("NodeStatusEventCache");
	}

	@Override
	public void runCheck() {
		// Starts HEALTHY and drops to DEGRADED once any node is not ONLINE; for example, three
		// nodes with one not ONLINE give DEGRADED.
		ClusterStatus currentStatus = ClusterStatus.HEALTHY;
		try {
			for(ClusterNodeInfo info : clusterServer.getClusterNodeInfo()) {
				ClusterNodeStatus currentNodeStatus = info.getStatus();
				// getAndPut records the new status before the event is raised and returns the old
				// one, which is null for a node never seen before.
				ClusterNodeStatus previousNodeStatus = clusterNodeCache.getAndPut(info.getUuid(), currentNodeStatus);
				
				if (currentNodeStatus != ClusterNodeStatus.ONLINE) {
					currentStatus = ClusterStatus.DEGRADED;
				}
				
				if (previousNodeStatus == null || !previousNodeStatus.equals(currentNodeStatus)) {
					//Cluster node status has changed. Raise appropriate system event
					SystemEvent event = new SystemEvent();
					event.setType(SystemEvent.SystemEventType.SE_NODE_STATUS_UPDATE);
					event.setTime(System.currentTimeMillis());
					event.setSource("SYSTEM");
					event.setDomain(RBACPrincipal.ADMINISTRATORS.getUuid().toString());
					event.addParam("status", currentNodeStatus.toString());
					event.addParam("node", info.getName());
					event.addParam("maintenance", "true");
					try {
						clusterServer.handleSystemEvent(event);
					} catch (Exception e) {
						Slf4jLoggerManager.getSystemLogger().warn("Failed to process system event, maintaining current state", e);
						// Puts the cache back as it was before this check so the next runCheck
						// detects and raises the same change; the return also skips the
						// cluster-wide comparison for this run.
						if (previousNodeStatus == null) {
							clusterNodeCache.remove(info.getUuid());
						} else {
							clusterNodeCache.getAndPut(info.getUuid(), previousNodeStatus);
						}
						return;
					}
				}
			}
		} catch (SQLException e) {
			// An SQLException anywhere in the node walk marks the cluster UNAVAILABLE, while cache
			// updates already made for earlier nodes stay.
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception building cluster status.", e);
			currentStatus = ClusterStatus.UNAVAILABLE;
		}
		
		// The single cluster entry follows the node rule: a null on the first run counts as a
		// change.
		ClusterStatus previousStatus = clusterCache.getAndPut("previousStatus", currentStatus);
		if (previousStatus == null || !currentStatus.equals(previousStatus)) {
			//Cluster status has changed. Raise appropriate system event
			SystemEvent event = new SystemEvent();
			event.setType(SystemEvent.SystemEventType.SE_CLUSTER_STATUS_UPDATE);
			event.setTime(System.currentTimeMillis());
			event.setSource("SYSTEM");
			event.setDomain(RBACPrincipal.ADMINISTRATORS.getUuid().toString());
			event.addParam("status", currentStatus.toString());
			event.addParam("maintenance", "true");
			try {
				clusterServer.handleSystemEvent(event);
			} catch (Exception e) {
				Slf4jLoggerManager.getSystemLogger().warn("Failed to process system event, maintaining current state", e);
				// Rolled back like the node entries so the next runCheck retries this event.
				if (previousStatus == null) {
					clusterCache.remove("previousStatus");
				} else {
					clusterCache.put("previousStatus", previousStatus);
				}
				return;
			}
		}
	}

}
