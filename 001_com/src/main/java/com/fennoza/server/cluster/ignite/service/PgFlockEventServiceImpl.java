/*
 * Compares the status of each cluster in the PgFlock info, and the flock's overall status, with
 * the values cached on the previous call. It raises a system event through ClusterServer for each
 * one that changed. Per-cluster statuses are cached by cluster ID and the overall status under the
 * single key "Flock", in two caches from ClusterServer.buildCache. Clusters are handled first,
 * then the overall status. A failed event rolls its cache entry back so the change is raised again
 * on the next call.
 */
package com.fennoza.server.cluster.ignite.service;

import com.fennoza.postgres.bean.flock.PgFlockInfo;
import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;
import com.fennoza.postgres.constants.flock.PgFlockStatus;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.Map;

import javax.cache.Cache;

public class PgFlockEventServiceImpl implements PgFlockEventService{
	
	private Cache< String , PgFlockStatus > pgFlockStatusEventCache;
	
	private Cache< String , PgFlockClusterStatus > pgFlockNodeStatusEventCache;
	
	private final ClusterServer clusterServer;
	
	public PgFlockEventServiceImpl(ClusterServer clusterServerIn)
	{
		clusterServer = clusterServerIn;
		pgFlockStatusEventCache = clusterServer.buildCache("PgFlockStatusEventCache");
		pgFlockNodeStatusEventCache = clusterServer.buildCache("PgFlockNodeStatusEventCache");
	}

	@Override
	public void runCheck() {
		try {
			PgFlockInfo pgFlockInfo = PgFlockFactory.getFlockInfo();
			pgFlockInfo.getClusters().forEach(cluster -> {
				PgFlockClusterStatus currentClusterFlockStatus = cluster.getFlockStatus();
				// getAndPut stores the new status first and returns the old one; null, for a
				// cluster ID never cached, counts as a change.
				PgFlockClusterStatus previousClusterFlockStatus = pgFlockNodeStatusEventCache.getAndPut(cluster.getId(), currentClusterFlockStatus);
				if ( previousClusterFlockStatus == null || !currentClusterFlockStatus.equals(previousClusterFlockStatus) ) {
					SystemEvent event = new SystemEvent();
					event.setTime(System.currentTimeMillis());
					event.setType(SystemEvent.SystemEventType.SE_DB_NODE_STATUS_CHANGE);
					event.setSource("SYSTEM");
					
					Map<String, String> map = new HashMap<String, String>();
					// A null cluster name is sent as an empty string.
					map.put("node", ( ( cluster.getName() == null ) ? "" : cluster.getName()));
				    map.put("status", currentClusterFlockStatus.toString());
				    map.put("maintenance", "true");
				    event.setParams(map);
				    try
				    {
				    	clusterServer.handleSystemEvent(event);
				    }
				    catch(SystemEventProcessException e)
				    {
				    	Slf4jLoggerManager.getSystemLogger().warn("Failed to process system event, maintaining current state", e);
				    	// Restores the previous entry, or removes a new one, so the next runCheck
				    	// sees the same change again.
				    	if (previousClusterFlockStatus == null) {
				    		pgFlockNodeStatusEventCache.remove(cluster.getId());
				    	} else {
				    		pgFlockNodeStatusEventCache.put(cluster.getId(), previousClusterFlockStatus);
				    	}
				    	// This return leaves only the lambda for this cluster, so the remaining
				    	// clusters and the overall flock check still run. Exceptions other than
				    	// SystemEventProcessException are not caught here.
				    	return;
				    }
				}
			});
			
			PgFlockStatus currentFlockStatus = pgFlockInfo.getStatus();
			// The overall status uses the fixed key "Flock", with the same first-call and rollback
			// rules as the clusters.
			PgFlockStatus previousFlockStatus = pgFlockStatusEventCache.getAndPut("Flock", currentFlockStatus);
			if ( previousFlockStatus == null || !currentFlockStatus.equals(previousFlockStatus) )
			{
				SystemEvent event = new SystemEvent();
				event.setTime(System.currentTimeMillis());
				event.setType(SystemEvent.SystemEventType.SE_DB_FLOCK_STATUS_CHANGE);
				event.setSource("SYSTEM");
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("status", currentFlockStatus.toString());
				map.put("maintenance", "true");
			    event.setParams(map);
			    try
			    {
			    	clusterServer.handleSystemEvent(event);
			    }
			    catch(SystemEventProcessException e)
			    {
			    	Slf4jLoggerManager.getSystemLogger().warn("Failed to process system event, maintaining current state", e);
			    	if (previousFlockStatus == null) {
			    		pgFlockStatusEventCache.remove("Flock");
			    	} else {
			    		pgFlockStatusEventCache.put("Flock", previousFlockStatus);
			    	}
			    	return;
			    }
			}
		} catch (PgFlockConfigException e) {
			// Logged and ignored; the next runCheck fetches the flock info again.
			Slf4jLoggerManager.getSystemLogger().warn("Failed to check flock status.", e);
		}
	}
}
