package com.fennoza.server.cluster;

import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Closes encoder sessions on this node when its count exceeds the cluster average by more than the
 * threshold. Only local sessions are ever closed.
 */
public class DefaultClusterBalancingPolicy implements ClusterBalancingPolicy {

	/**
	 * The threshold of when an encoder should be balanced.
	 */
	protected final Supplier<Integer> encoderThreshold;
	
	/**
	 * The controller of hardware.
	 */
	protected final ControllerInterface controller;
	
	/**
	 * The cluster.
	 */
	protected final ClusterServer clusterServer;
	
	/**
	 * The control lookup.
	 */
	protected final ControlLookup controlLookup;
	
	
	public DefaultClusterBalancingPolicy(Supplier<Integer> encoderThreshold, ControllerInterface controller, ControlLookup controlLookup, ClusterServer clusterServer) {
		
		super();
		this.encoderThreshold = encoderThreshold;
		this.controller = controller;
		this.clusterServer = clusterServer;
		this.controlLookup = controlLookup;
	}

	@Override
	public int balance(boolean triggerException) {
		
		int moved;
		
		Slf4jLoggerManager.getSystemLogger().info("Re-balancing encoders in cluster.");
		
		Set<ServerInfo> activeServers = getActiveServers();
		// Falls back to 1 so doBalance never divides by zero when no server is active.
		int numberOfServers = (activeServers.size() > 0) ? activeServers.size() : 1;
		Collection<Session> activeSessions = controlLookup.getSessionsByRole("encoder");
		Collection<Session> localSessions = activeSessions.stream().filter(x -> { return clusterServer.getUUID().equals(x.server); }).collect(Collectors.toList());
		
		String moveHint = getLeastLoadedServer(activeServers);
		moved = doBalance(moveHint, numberOfServers, activeSessions, localSessions, "for default balancing", triggerException);
		
		return moved;
	}

	/**
	 * Kick and move idle encoders.
	 * @param amountToMove The number of encoders to move.
	 * @param encoders The list of encoders to potentially move.
	 */
	protected int kickIdleEncoders(int amountToMove, Collection<Session> encoders, String moveHint, boolean triggerException) {
		
		Predicate<Session> predicate;
		
		if (triggerException) {
			// With triggerException set, every session passes the movability check; the firmware
			// filter still applies.
			predicate = (session) -> { return true; };
		} else {
			predicate = (session) -> { return controller.canEncoderBeMoved(session.sessionId); };
		}
		
		AtomicInteger moved = new AtomicInteger(0);
		
		encoders.stream()
			.filter(predicate)
			.filter(e -> { return controller.isFirmwareVersionGreaterThanOrEqual(e.sessionId, "7.0.0"); })
			.limit(amountToMove)
			.forEach(session -> {
				moved.incrementAndGet();
			
				Slf4jLoggerManager.getSystemLogger().info(" -- Moving idle encoder: {}", session.sessionName);
				controller.closeControlSession(session.sessionId, "rebalance", moveHint);												
		});
		
		return moved.get();
	}

	/**
	 * Get a list of active servers in the cluster.
	 * @return active servers.
	 */
	protected Set<ServerInfo> getActiveServers() {
		
		return clusterServer.getServers().stream()
			.filter(serverInfo -> {
				// A server is active only when it is unfenced and answers a ping; this node is
				// included when it passes both.
				return !clusterServer.isFenced(serverInfo.getUuid()) && clusterServer.pingNode(serverInfo.getUuid());
			}).collect(Collectors.toSet());
	}

	/**
	 * Get the move hint for the least loaded server in the cluster.
	 * @param activeServers The active cluster servers. 
	 * @return Move hint for the least loaded server, or an empty string if there is none.
	 */
	protected String getLeastLoadedServer(Set<ServerInfo> activeServers) {
		
		ServerInfo bestMatch = null;
		
		for (ServerInfo server : activeServers) {
			
			if (bestMatch == null) {
				
				bestMatch = server;
				
			} else if (controlLookup.countSessionsOnNode(server.getUuid(), "encoder") < controlLookup.countSessionsOnNode(bestMatch.getUuid(), "encoder")) {
				
				bestMatch = server;
			}
		}
		
		if (bestMatch == null) {
			return "";
		}
		return buildMoveHintForServer(bestMatch);
	}

	protected String buildMoveHintForServer(ServerInfo bestMatch) {
		String moveHint = "";
		
		try {
			List<TviEndpoint> ports = bestMatch.getControlPorts()
				.stream()
				.filter(x -> {
					return (x.isMux() || x.isControl());
				})
				.collect(Collectors.toList());
			// The hint is a JSON array of the chosen server's mux and control endpoints; it may
			// name this node itself when this node is least loaded.
			moveHint = new ObjectMapper().writeValueAsString(ports);
		} catch (JsonProcessingException ex) {
			moveHint = "";
			Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while trying to build the move hint for the server.", ex);
		}
		return moveHint;
	}

	/**
	 * Balance encoders in the cluster.
	 * @param moveHint The move hint for the least loaded server.
	 * @param numberOfServers The number of servers in the cluster.
	 * @param sessionsInCluster All sessions in the cluster.
	 * @param sessionsInLocal All local sessions.
	 * @param logmessage The log message.
	 * @return The amount of encoders moved to other servers.
	 */
	protected int doBalance(String moveHint, int numberOfServers, Collection<Session> sessionsInCluster, Collection<Session> sessionsInLocal, String logmessage, boolean triggerException) {
		
		// Integer division. Example: 10 encoders on 3 servers gives an average of 3; with 7 local
		// sessions and a threshold of 2, overload is 4 and 2 encoders are asked to move.
		int averageLoad = sessionsInCluster.size() / numberOfServers;
		int overLoad = sessionsInLocal.size() - averageLoad;
		
		// Strictly greater: an overload equal to the threshold moves nothing.
		if (overLoad > encoderThreshold.get()) {
			Slf4jLoggerManager.getSystemLogger().info("Server over loaded {}, moving encoders: overload={} threshold={}",
									logmessage, 
									overLoad,
									encoderThreshold.get());
			
			int toMove = overLoad - encoderThreshold.get();
			return kickIdleEncoders(toMove, sessionsInLocal, moveHint, triggerException);
		}
		
		Slf4jLoggerManager.getSystemLogger().info("Server NOT over loaded {}: local load={} average load={} threshold={}",
				logmessage,
				sessionsInLocal.size(),
				averageLoad,
				encoderThreshold.get());
		return 0;
	}
}
