/*
 * Runs as a daemon thread. Every pollSeconds it reads the flock config and all member statuses
 * through the current PgManagementDao, compares them with the last successful poll, and turns the
 * differences into LEADER_CHANGE, STRUCTURE_CHANGE and CLUSTER_STATE_CHANGE events for the
 * subscribers that chose those types. Only poll reads or writes the last* fields, and it runs on
 * this thread, while other threads may change the subscriber list and the DAO reference. Call
 * start once after construction; shutdown ends the loop and closes the DAO current at that point.
 */
package com.fennoza.postgres.service.impl;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.flock.PgFlockTopologyEvent;
import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;
import com.fennoza.postgres.constants.flock.PgFlockTopologyEventType;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.service.PgFlockTopologyMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the flock management database and compares each poll with the one before. The first
 * successful poll counts as a change, so subscribers learn the initial topology too. Events are
 * delivered on this thread.
 */
public class SimplePgFlockTopologyMonitor extends Thread implements PgFlockTopologyMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(SimplePgFlockTopologyMonitor.class);

    /**
     * Sleep between the end of one poll and the start of the next, so a slow poll lengthens the
     * cycle instead of overlapping it.
     */
    private final int pollSeconds;
    /**
     * Volatile because setFlockManagementDao runs on a caller's thread while poll reads the field
     * here.
     */
    private volatile PgManagementDao flockDao;
    /**
     * Cleared by shutdown and checked only at the top of the loop, after each sleep.
     */
    private volatile boolean monitoring = true;
    /**
     * Copy-on-write, so subscribe can add from any thread while publish iterates without locking;
     * a listener added during a publish only sees later events.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    /**
     * Baseline from the last successful poll; lastFlock == null means no poll has succeeded yet,
     * and that makes the next poll report every change.
     */
    private String lastLeaderId;
    private String lastStructure;
    private PgFlockConfig lastFlock;
    /**
     * Member id to the flock status seen last time. It is rebuilt from scratch each poll, so a
     * member missing from one poll counts as new when it returns.
     */
    private final Map<String, PgFlockClusterStatus> lastStates = new HashMap<>();

    public SimplePgFlockTopologyMonitor(PgManagementDao flockDao, int pollSeconds) {
        super("PgFlockTopologyMonitor");
        this.flockDao = flockDao;
        this.pollSeconds = pollSeconds;
        // Daemon, so a monitor that is never shut down does not keep the JVM alive.
        setDaemon(true);
    }

    @Override
    public void subscribe(Consumer<PgFlockTopologyEvent> listener, PgFlockTopologyEventType... events) {
        // No types means every type. The empty case is handled apart because EnumSet.copyOf throws
        // IllegalArgumentException on an empty non-EnumSet collection.
        Set<PgFlockTopologyEventType> types = events.length == 0
                ? EnumSet.allOf(PgFlockTopologyEventType.class)
                : EnumSet.copyOf(Arrays.asList(events));
        subscriptions.add(new Subscription(listener, types));
    }

    @Override
    public void setFlockManagementDao(PgManagementDao dao) {
        // The new DAO is installed before the old one is closed, so the next poll already uses it.
        // Passing the current DAO again closes nothing.
        PgManagementDao old = this.flockDao;
        this.flockDao = dao;
        if (old != null && old != dao) {
            old.quietClose();
        }
    }

    @Override
    public void shutdown() {
        // The flag must be false before the interrupt wakes the sleep, or the loop could start one
        // more poll.
        monitoring = false;
        interrupt();
    }

    @Override
    public void run() {
        while (monitoring) {
            try {
                // Any exception from a poll is logged and the loop goes on. The baseline keeps its
                // last good values, so the next successful poll is compared against them.
                poll();
            } catch (Exception e) {
                LOG.warn("PgFlock :: Topology poll failed: {}", e.getMessage());
                LOG.debug("PgFlock :: Topology poll failure", e);
            }

            try {
                TimeUnit.SECONDS.sleep(pollSeconds);
            } catch (InterruptedException e) {
                // shutdown() interrupts the sleep; the loop condition decides
            }
        }
        flockDao.quietClose();
    }

    private void poll() {
        // The volatile is read once, so both queries go to the same DAO even if it is swapped
        // mid-poll.
        PgManagementDao dao = flockDao;
        PgFlockConfig flock = dao.getFlockConfig();
        List<PgClusterStatus> statuses = dao.getAllMemberStatus();

        // With no leader the id is null, and Objects.equals below handles that, so gaining or
        // losing a leader counts as a change.
        String leaderId = flock.getLeader() == null ? null : flock.getLeader().getId();
        String structure = describeStructure(flock);
        boolean leaderChanged = lastFlock == null || !Objects.equals(leaderId, lastLeaderId);
        // The structure string catches name, address and port changes that equals does not see. On
        // the first poll both flags are true.
        boolean structureChanged = lastFlock == null || !structure.equals(lastStructure) || !flock.equals(lastFlock);

        List<PgFlockTopologyEvent> events = new ArrayList<>();
        if (leaderChanged) {
            events.add(event(PgFlockTopologyEventType.LEADER_CHANGE, flock, flock.getLeader(), null));
        }
        if (structureChanged) {
            events.add(event(PgFlockTopologyEventType.STRUCTURE_CHANGE, flock, null, null));
        }

        Map<String, PgFlockClusterStatus> states = new HashMap<>();
        for (PgClusterStatus status : statuses) {
            states.put(status.getId(), status.getFlockStatus());
            // A member absent last time gets null from lastStates, so it fires unless its status
            // is also null. Example: last {a=X}, now a=Y plus a new b=X gives two events, one for
            // a and one for b.
            if (status.getFlockStatus() != lastStates.get(status.getId())) {
                // The cluster config is null when the status id is neither the leader nor a
                // standby in this flock config.
                events.add(event(PgFlockTopologyEventType.CLUSTER_STATE_CHANGE, flock, findMember(flock, status.getId()), status.getFlockStatus()));
            }
        }

        // The baseline is replaced only after both queries have succeeded, so a failed query keeps
        // the previous baseline.
        lastLeaderId = leaderId;
        lastStructure = structure;
        lastFlock = flock;
        lastStates.clear();
        lastStates.putAll(states);

        // Events go out after the baseline update, in the order they were added (leader,
        // structure, then members), on this thread; a slow listener delays the next poll.
        events.forEach(this::publish);
    }

    private void publish(PgFlockTopologyEvent event) {
        for (Subscription subscription : subscriptions) {
            if (subscription.types.contains(event.getType())) {
                try {
                    // A RuntimeException from one listener is logged and does not stop delivery to
                    // the others.
                    subscription.listener.accept(event);
                } catch (RuntimeException e) {
                    LOG.error("PgFlock :: Topology listener failed on {}", event.getType(), e);
                }
            }
        }
    }

    private static PgFlockTopologyEvent event(PgFlockTopologyEventType type, PgFlockConfig flock, PgClusterConfig cluster, PgFlockClusterStatus status) {
        PgFlockTopologyEvent event = new PgFlockTopologyEvent();
        event.setType(type);
        event.setFlockConfig(flock);
        event.setClusterConfig(cluster);
        event.setClusterStatus(status);
        return event;
    }

    private static Stream<PgClusterConfig> members(PgFlockConfig flock) {
        // Leader first, then standbys in list order, with a missing leader filtered out.
        // getStandbys() must return a list here, because a null would throw.
        return Stream.concat(Stream.of(flock.getLeader()), flock.getStandbys().stream()).filter(Objects::nonNull);
    }

    private static PgClusterConfig findMember(PgFlockConfig flock, String id) {
        // Linear search by id; returns null when no member matches.
        return members(flock).filter(c -> c.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Member configs compare by id alone, so names and addresses are compared here.
     */
    private static String describeStructure(PgFlockConfig flock) {
        // Each member becomes id|name|ip|port and members are joined by commas in members() order,
        // e.g. a|n1|h|5432,b|null|h2|5433 for a leader and one unnamed standby. String.valueOf
        // writes a null field as null, and reordering the standbys also changes the string.
        return members(flock)
                .map(c -> String.join("|", c.getId(), String.valueOf(c.getName()), String.valueOf(c.getIp()), String.valueOf(c.getPort())))
                .collect(Collectors.joining(","));
    }

    /**
     * One listener with the event types it accepts, both fixed at subscribe time.
     */
    private static class Subscription {
        private final Consumer<PgFlockTopologyEvent> listener;
        private final Set<PgFlockTopologyEventType> types;

        private Subscription(Consumer<PgFlockTopologyEvent> listener, Set<PgFlockTopologyEventType> types) {
            this.listener = listener;
            this.types = types;
        }
    }
}
