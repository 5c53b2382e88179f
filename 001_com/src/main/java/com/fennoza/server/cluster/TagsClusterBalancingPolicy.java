/*
 * Rebalances encoder sessions across cluster members using tags from a preferred-servers policy,
 * and hands off to the parent's default balancing when no active server has any tag. Each encoder
 * session is grouped under the tags its principal's policy yields, with untagged sessions under a
 * private random key. This node first balances its local sessions for each tag it carries among
 * servers sharing that tag. It then balances untagged local sessions across all servers, and
 * finally pushes local sessions whose tags it lacks toward servers that carry them.
 */
package com.fennoza.server.cluster;

import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class TagsClusterBalancingPolicy extends DefaultClusterBalancingPolicy
{
	/**
	 * A random UUID string is the untagged key, so in practice it will not clash with a real tag
	 * name in the grouping map.
	 */
	private static final String NOTAGS_TAG = UUID.randomUUID().toString();
	private final PrincipalManagementProvider pmp;
	private final Supplier<PolicyManager> policyManager;

	public TagsClusterBalancingPolicy(Supplier<Integer> secondsToKick, ControllerInterface controller,
			ControlLookup controlLookup, ClusterServer clusterServer, PrincipalManagementProvider pmp,
			Supplier<PolicyManager> policyManager)
	{
		super(secondsToKick, controller, controlLookup, clusterServer);
		this.pmp = pmp;
		this.policyManager = policyManager;
	}

	@Override
	public int balance(boolean force)
	{
		Set<ServerInfo> serversInfo = getActiveServers();

		// allMatch is true for an empty set too, so with no active servers, or none tagged, the
		// default balance runs instead.
		if (untaggedCluster(serversInfo))
			return super.balance(force);

		// Held in an AtomicInteger because the lambdas below cannot assign a local variable; it
		// totals kicks over all three phases for the return value.
		AtomicInteger kickedEncoders = new AtomicInteger();
		Slf4jLoggerManager.getSystemLogger().info("Re-balancing encoders in cluster.");

		ServerInfo thisServer = clusterServer.getServerInfo();

		// Sanity check to prevent divide by 0.
		int numberOfEncoders = serversInfo.size() > 0 ? serversInfo.size() : 1;
		// Sessions whose principal pmp cannot find are dropped, and a session with several tags
		// appears in each tag's list.
		Map<String, List<Session>> taggedEncoders = getTaggedSessions(
				controlLookup.getSessionsByRole("encoder"));

		// Only tags this node carries are balanced here, and the count of servers with the tag, at
		// least 1, is passed to doBalance as the server count.
		thisServer.getTags().forEach(tag -> {
			Set<ServerInfo> serversWithTag = getServersWithTag(tag, serversInfo);
			int numberOfServers = serversWithTag.size() > 0 ? serversWithTag.size() : 1;
			List<Session> taggedEncoderSessions = taggedEncoders.get(tag);

			if (taggedEncoderSessions != null)
			{
				List<Session> localSessions = getLocalSessions(taggedEncoderSessions);
				// The hint names the server with the fewest sessions of this tag, counted over all
				// cluster sessions and not only local ones.
				String serverHint = getLeastLoadedServer(serversWithTag, taggedEncoders, tag);
				kickedEncoders
						.addAndGet(doBalance(serverHint, numberOfServers, taggedEncoderSessions, localSessions,
								"for " + tag + " tag balancing", force));
			}
		});

		// Untagged sessions balance against every active server, and their hint comes from the
		// inherited single-argument getLeastLoadedServer.
		List<Session> untaggedEncoders = taggedEncoders.get(NOTAGS_TAG);

		if (untaggedEncoders != null)
		{
			List<Session> untaggedEncoderSessions = getLocalSessions(untaggedEncoders);
			String serverHint = getLeastLoadedServer(serversInfo);
			kickedEncoders
					.addAndGet(doBalance(serverHint,
							numberOfEncoders, untaggedEncoders, untaggedEncoderSessions,
							"for untagged balancing", force));
		}

		Map<String, List<Session>> encoderTagsWithoutAffinityToThisServer = getLocalEncodersWithNoAffinityToThisServer(
				taggedEncoders, thisServer.getTags());
		// A session listed under two foreign tags is moved only by whichever tag comes first in
		// map iteration; later tags drop it with removeAll before moving.
		ArrayList<Session> processedEncoders = new ArrayList<>();
		encoderTagsWithoutAffinityToThisServer.forEach((tag, notHighlyAffineEncoders) -> {

			List<ServerInfo> serversWithTag = getServersThatHaveTag(tag, serversInfo);
			notHighlyAffineEncoders.removeAll(processedEncoders);

			// Tags that no active server carries are skipped, so those sessions stay where they
			// are.
			if (serversWithTag.isEmpty() || notHighlyAffineEncoders.isEmpty())
				return;

			kickedEncoders
					.addAndGet(moveToServers(notHighlyAffineEncoders, serversWithTag, tag, force));
			processedEncoders.addAll(notHighlyAffineEncoders);
		});

		return kickedEncoders.get();
	}

	private int moveToServers(List<Session> notHighlyAffineEncoders, List<ServerInfo> serversWithTag, String tag,	boolean force)
	{
		Slf4jLoggerManager.getSystemLogger().info("Attempting to move {} {} tagged encoders back to {} {} tagged servers",
				notHighlyAffineEncoders.size(), tag, serversWithTag.size(), tag);
		int localKickedEncoders = 0;

		// Partition size is sessions divided by servers, at least 1. For example, 7 sessions over
		// 3 servers gives size 2 and partitions of 2, 2, 2 and 1, and the fourth partition wraps
		// round to the first server.
		List<List<Session>> partitions = Lists.partition(notHighlyAffineEncoders,
				notHighlyAffineEncoders.size() / serversWithTag.size() > 0
						? notHighlyAffineEncoders.size() / serversWithTag.size()
						: 1);
		for (int i = 0; i < partitions.size(); i++)
		{
			// There may be more partitions than servers, so wrap around the server list
			localKickedEncoders +=
					kickIdleEncoders(partitions.get(i).size(), partitions.get(i), buildMoveHintForServer(serversWithTag.get(i % serversWithTag.size())), force);
		}

		return localKickedEncoders;
	}

	/**
	 * Keeps only tags absent from selfTags, and for each one only the sessions on this node that
	 * are not also listed under a tag in selfTags.
	 */
	private Map<String, List<Session>> getLocalEncodersWithNoAffinityToThisServer(Map<String, List<Session>> taggedEncoders,
																				  Collection<String> selfTags)
	{
		Map<String, List<Session>> result = new HashMap<>();
		List<Session> affineEncoders = new ArrayList<>();
		selfTags.forEach(tag -> affineEncoders.addAll(taggedEncoders.getOrDefault(tag, Collections.emptyList())));
		taggedEncoders.entrySet().stream()
				.filter(e -> !selfTags.contains(e.getKey()))
				.forEach(e -> {
					List<Session> localSessions = getLocalSessions(e.getValue());
					// removeAll matches sessions by server and name, as Session equality defines.
					localSessions.removeAll(affineEncoders);
					result.put(e.getKey(), localSessions);
				});
		return result;
	}

	private Map<String, List<Session>> getTaggedSessions(Collection<Session> sessions)
	{
		Map<String, List<Session>> result = new HashMap<>();
		// Tags come from the preferred_servers element of PREFERRED_SERVERS_POLICY for the
		// session's principal, defaulting to an empty list that addToMap files under the untagged
		// key.
		sessions.stream().map(session -> pmp.getPrincipal(session.principalName).map(
				rbacPrincipal -> new TaggedSession(session, policyManager.get().getEffectivePolicyElement(
						PolicyType.PREFERRED_SERVERS_POLICY, rbacPrincipal,
						"preferred_servers", List.class, new ArrayList<String>()))).orElse(null))
				.filter(Objects::nonNull).forEach(s -> addToMap(result, s));
		return result;
	}

	private void addToMap(Map<String, List<Session>> map, TaggedSession item)
	{
		// Mutates the TaggedSession's own copied set, so the policy's list is untouched.
		if (item.tags.isEmpty())
			item.tags.add(NOTAGS_TAG);
		item.tags.forEach(tag -> {
			if (map.containsKey(tag))
				map.get(tag).add(item.session);
			else
				map.put(tag, new ArrayList<Session>()
				{{
						add(item.session);
					}});
		});
	}

	private List<ServerInfo> getServersThatHaveTag(String tag, Set<ServerInfo> otherServers)
	{
		return otherServers.stream().filter(i -> i.getTags().contains(tag)).collect(Collectors.toList());
	}

	private boolean untaggedCluster(Set<ServerInfo> serversInfo)
	{
		return serversInfo.stream().allMatch(s -> s.getTags().isEmpty());
	}

	/**
	 * Keeps sessions whose server equals this node's UUID; a session with a null server never
	 * matches.
	 */
	private List<Session> getLocalSessions(List<Session> remoteSessions)
	{
		return remoteSessions.stream()
				.filter(s -> clusterServer.getUUID().equals(s.server))
				.collect(Collectors.toList());
	}

	private Set<ServerInfo> getServersWithTag(String tag, Set<ServerInfo> allServers)
	{
		return allServers.stream().filter(s -> s.getTags().contains(tag)).collect(Collectors.toSet());
	}

	/**
	 * A linear scan keeps the current pick unless a later server has a strictly lower count, so
	 * ties stay with the earlier server in set iteration order; an empty set yields an empty hint.
	 */
	private String getLeastLoadedServer(Set<ServerInfo> serversInfo, Map<String, List<Session>> taggedEncoders, String tag)
	{
		ServerInfo leastLoaded = null;
		for (ServerInfo serverInfo : serversInfo)
		{
			if (leastLoaded == null)
				leastLoaded = serverInfo;
			else
			{
				long currentServerLoad = countSessionsOnNodeForTag(serverInfo.getUuid(), taggedEncoders, tag);
				long serverLoad = countSessionsOnNodeForTag(leastLoaded.getUuid(), taggedEncoders, tag);
				leastLoaded = currentServerLoad < serverLoad ? serverInfo : leastLoaded;
			}
		}
		return leastLoaded == null ? "" : buildMoveHintForServer(leastLoaded);
	}

	private long countSessionsOnNodeForTag(UUID serverUUID, Map<String, List<Session>> taggedEncoders, String tag)
	{
		// Compares through getServer().equals, so every session under the tag must have a non-null
		// server.
		return taggedEncoders.getOrDefault(tag, Collections.emptyList()).stream().filter(v -> v.getServer()
				.equals(serverUUID)).count();
	}
}
