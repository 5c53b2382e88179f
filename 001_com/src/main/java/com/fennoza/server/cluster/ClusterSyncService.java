/*
 * Compares each listed node's clock with this node's clock and attaches a SyncInfo to each remote
 * node that is reachable. The singleton is stored and read through the static set and get. The
 * ClusterServer given to the constructor supplies the local UUID, node lookup, node status and
 * per-node time.
 */
package com.fennoza.server.cluster;

import com.fennoza.server.webservices.rest.model.ClusterNodeInfo;
import com.fennoza.server.webservices.rest.model.ClusterNodeStatus;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class ClusterSyncService {

	private static ClusterSyncService INSTANCE;
	ClusterServer clusterServer;
	/**
	 * Largest clock difference, in getTime's units, still reported as GREEN; exactly 5000 is GREEN
	 * and 5001 is RED.
	 */
	public static final long MAX_TIME_DIFFERENCE = 5000;
	
	public static ClusterSyncService get() {
		return INSTANCE;
	}
	
	public static void set(ClusterSyncService clusterSyncService) {
		INSTANCE = clusterSyncService;
	}

	public ClusterSyncService(ClusterServer clusterServer) {
		this.clusterServer = clusterServer;
	}

	/**
	 * Updates the passed nodes in place. A node keeps whatever SyncInfo it already had if it is
	 * unknown to the cluster, offline in any form, the local node itself, or if either time is
	 * unavailable.
	 */
	public void calculateSyncInfos(List<ClusterNodeInfo> clusterNodeList) {
		UUID referenceUuid = clusterServer.getUUID();
		Optional<Long> referenceTime = clusterServer.getTime(referenceUuid);

		for (ClusterNodeInfo node : clusterNodeList) {
			UUID currentUUID = UUID.fromString(node.getUuid());
			Optional<ServerInfo> serverFetch = clusterServer.getServer(currentUUID);

			if (!serverFetch.isPresent()) {
				continue;
			}
			
			ServerInfo referenceServerInfo = serverFetch.get();
			ClusterNodeStatus clusterNodeStatus = clusterServer.getNodeStatus(referenceServerInfo);
			boolean isOfflineStatus = clusterNodeStatus == ClusterNodeStatus.OFFLINE || clusterNodeStatus == ClusterNodeStatus.OFFLINE_INCOMPATIBLE || clusterNodeStatus == ClusterNodeStatus.OFFLINE_UNLICENSED;

			if (!isOfflineStatus && !referenceUuid.equals(currentUUID)) {
				Optional<Long> currentTime = clusterServer.getTime(currentUUID);

				if (referenceTime.isPresent() && currentTime.isPresent()) {
					SyncInfo syncInfo = new SyncInfo();
					// Positive means the remote clock is ahead. Example: remote 10,000 and local
					// 4,000 give 6,000, which is over the limit and so RED; a difference of -3,000
					// is GREEN.
					long timeDifference = currentTime.get() - referenceTime.get();
					syncInfo.setTimeDiff(timeDifference);
					
					String syncstatus = Math.abs(timeDifference) > MAX_TIME_DIFFERENCE ? "RED" : "GREEN";
					
					syncInfo.setStatus(syncstatus);
					node.setSyncInfo(syncInfo);
				}
			}
		}
	}
}
