/*
 * Runs a background thread that keeps the local PostgreSQL cluster in step with its flock, the
 * group of replicated clusters described by a PgFlockConfig with one leader and a list of
 * standbys. The constructor starts the thread; run() creates a watchdog, rejoins the flock once,
 * then calls monitor() every updateSeconds until monitoring is cleared by gracefulShutdown or a
 * watchdog timeout. Each cycle refreshes the local status, starts or recovers the cluster, then
 * either self-promotes because the leader is unreachable or handles messages, fencing, failed
 * syncs and the duties of an online node, and always ends by publishing a heartbeat.
 * Self-promotion has two phases across cycles, linked by a marker file in the data directory that
 * holds the promoted process PID. The monitor thread reads and writes status, flockConfig and
 * localLeaderId without locks; only monitoring and restartRequested are volatile, so writes to
 * them from other threads reach the loop.
 */
package com.fennoza.postgres.service.impl;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgClusterProcess;
import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.bean.cluster.PgLocalClusterStatus;
import com.fennoza.postgres.bean.flock.PgDirectManageDaoRequest;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.message.AbstractPgMessage;
import com.fennoza.postgres.bean.message.EditFlockConfigMessage;
import com.fennoza.postgres.bean.message.InitLeaderMessage;
import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PgClusterInitException;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.error.cluster.PgFlockAclMissingException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.error.cluster.PgFlockNotInitialisedException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;
import com.fennoza.postgres.service.PgMessagingService;
import com.fennoza.postgres.service.PgWatchdog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.fennoza.postgres.constants.cluster.PgClusterConstants.PENDING_SYNC_STATES;
import static com.fennoza.postgres.constants.flock.PgFlockClusterRole.HOT_STANDBY;
import static com.fennoza.postgres.constants.flock.PgFlockClusterRole.LEADER;
import static com.fennoza.postgres.constants.flock.PgFlockClusterStatus.FENCED;
import static com.fennoza.postgres.constants.flock.PgFlockClusterStatus.OFFLINE;
import static com.fennoza.postgres.constants.flock.PgFlockClusterStatus.ONLINE;
import static com.fennoza.postgres.constants.flock.PgFlockClusterStatus.PENDING_INIT;
import static com.fennoza.postgres.constants.flock.PgFlockClusterStatus.STALLED;
import static com.fennoza.postgres.constants.flock.PgFlockClusterStatus.START_FAILED;
import static com.fennoza.postgres.constants.flock.PgFlockClusterStatus.SYNCING;
import static com.fennoza.postgres.constants.flock.PgFlockClusterStatus.SYNC_FAILED;

/**
 * A Thread that also serves as the PgClusterMonitor handed to messages and the watchdog, so
 * message processing and timeout handling work on this same instance.
 */
public class SimplePgClusterMonitor extends Thread implements PgClusterMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(SimplePgClusterMonitor.class);
    private static final String LOG_PREFIX = "PgFlock :: ";
    /**
     * Seconds that backOff pauses the monitor thread, which also delays the next cycle by that
     * much.
     */
    private static final int BACKOFF_SECS = 5;
    /**
     * Number of consecutive START_FAILED cycles allowed before processFailedStart switches to full
     * resync, backup restore or back-off.
     */
    private static final int MAX_START_ATTEMPTS = 3;

    private final String version;
    /**
     * Created in run(), not in the constructor, and reset at the top of every cycle.
     */
    private PgWatchdog watchdog;
    /**
     * Flock-wide DAO; a failed getFlockConfig through it is what isLeaderActive treats as the
     * leader being unreachable. Replacing it through setFlockManagementDao closes the old one
     * first.
     */
    private PgManagementDao flockManagementDao;
    private final PgMessagingService messagingService;
    /**
     * Builds a DAO aimed at one specific cluster from a request holding the target, the current
     * flockConfig and a read-only flag; see getDaoFor.
     */
    private final Function<PgDirectManageDaoRequest, PgManagementDao> directManageDaoSupplier;
    private final PgCluster localCluster;
    /**
     * updateSeconds is the pause between cycles; promoteSeconds sets the leader-unseen timeout,
     * the offline heartbeat cutoff, the handover wait and the watchdog limit (twelve times it);
     * stalledStandbyTimeout is the number of seconds without replication before a full resync.
     */
    private final int updateSeconds, promoteSeconds, stalledStandbyTimeout;
    /**
     * Receives localCluster after a requested restart, a fence shutdown or a watchdog expiry; only
     * processMonitorShutdown checks it for null.
     */
    private Consumer<PgCluster> restartCallback = null;
    private volatile boolean monitoring;
    private volatile boolean restartRequested = false;
    private PgFlockConfig flockConfig = null;
    /**
     * Starts at construction time, so the first promote timeout is counted from when the monitor
     * was built.
     */
    private long localLeaderLastSeen = System.currentTimeMillis();
    /**
     * Id of the leader this cluster currently follows; processRoleChange rejoins whenever the
     * flock leader id differs from it, so setting it to an empty string forces a rejoin.
     */
    private String localLeaderId;
    /**
     * recoveringFromStall stops fetchReplicationStats from marking STALLED again while a full
     * resync runs; kickedFromFlock is set only on an ACL error and nothing here clears it, so it
     * blocks starting and promotion for the life of the monitor.
     */
    private boolean recoveringFromStall = false, kickedFromFlock = false;
    /**
     * Time of the last cycle in which a standby was seen replicating; processStalledStandby
     * compares it with stalledStandbyTimeout.
     */
    private long lastGoodRepTime = System.currentTimeMillis();
    private int startAttemptsRemaining = MAX_START_ATTEMPTS;
    /**
     * Latest local snapshot, rebuilt from localCluster.status() each cycle and published by
     * reportStatus; null until run() first reads it.
     */
    private PgLocalClusterStatus status;


    public SimplePgClusterMonitor(PgManagementDao flockDao,
                                  PgMessagingService messagingService,
                                  Function<PgDirectManageDaoRequest, PgManagementDao> directManageDaoSupplier,
                                  PgCluster localCluster,
                                  PgFlockConfig flockConfig,
                                  int updateSeconds,
                                  int promoteSeconds,
                                  int stalledStandbyTimeout,
                                  Consumer<PgCluster> restartCallback,
                                  String version) {
        this.flockManagementDao = flockDao;
        this.messagingService = messagingService;
        this.directManageDaoSupplier = directManageDaoSupplier;
        this.localCluster = localCluster;
        this.updateSeconds = updateSeconds;
        this.promoteSeconds = promoteSeconds;
        this.stalledStandbyTimeout = stalledStandbyTimeout;
        this.restartCallback = restartCallback;
        this.flockConfig = flockConfig;
        this.version = version;
        // The thread is started last, after every field is assigned, so run() sees the fully set
        // up monitor.
        start();
    }

    @Override
    public PgClusterStatus status() {
        // May return null if called before run() has taken its first status snapshot.
        return status;
    }

    @Override
    public void gracefulShutdown() throws PgClusterProcessException, PgFlockConfigException {
        // Clearing the flag ends the run loop once the current cycle finishes.
        monitoring = false;
        LOG.warn(LOG_PREFIX + "DB Graceful Shutdown requested");
        // Polls every 500 ms until the watchdog reports it is not running or has expired, before
        // touching the leader role.
        while (watchdog.isRunning() && !watchdog.isExpired()) {
            quietSleep(500);
        }
        try {

            // A standby needs no handover; a leader tries to pass its role to the best online
            // standby first.
            if (status.getFlockRole() == HOT_STANDBY) {
                LOG.warn(LOG_PREFIX + "Local Cluster is a hot standby, shutting down immediately");
            } else {
                Optional<PgClusterConfig> newLeaderCandidate = getNewLeaderCandidateName();
                if (newLeaderCandidate.isPresent()) {
                    LOG.warn(LOG_PREFIX + "Handing over Leader role to: " + newLeaderCandidate.get().getId());
                    // The local node is marked and reported as standby before handing over, so the
                    // published statuses no longer show it as leader while the new leader
                    // promotes.
                    status.setFlockRole(HOT_STANDBY);
                    reportStatus();
                    handoverLeaderRole(newLeaderCandidate.get());
                } else {
                    LOG.warn(LOG_PREFIX + "Local Cluster is the Flock Leader and no suitable standby servers available for promotion, shutting down immediately");
                }
            }
            status.setFlockStatus(OFFLINE);
            status.setMessage("Graceful Shutdown");
            reportStatus();
        } finally {
            // Runs even when the handover or reporting throws, so the local cluster is always
            // asked to stop; the string returned by stop is logged.
            LOG.warn(localCluster.stop());
        }
    }

    @Override
    public void setFlockManagementDao(PgManagementDao dao) {
        // The replaced DAO is closed quietly so a failing close does not stop the swap.
        if (flockManagementDao != null) {
            flockManagementDao.quietClose();
        }
        this.flockManagementDao = dao;
    }

    @Override
    public boolean isMonitoring() {
        return monitoring;
    }

    @Override
    public PgMessagingService getMessagingService() {
        return messagingService;
    }


    @Override
    public void run() {
        monitoring = true;
        // The watchdog fires after twelve times promoteSeconds, for example 120 seconds when
        // promoteSeconds is 10, and its callback clears monitoring so the loop exits.
        watchdog = new SimplePgWatchdog<>(this, 12 * promoteSeconds, this::watchdogTimeout);
        localLeaderId = localCluster.getConfig().getId();
        // One rejoin with fence checks and a fresh flock config, before the first monitor cycle.
        rejoinFlock(false, true);
        while (monitoring) {
            try {
                // Resetting the watchdog before each cycle means only a single cycle that runs
                // past the limit triggers a timeout.
                watchdog.reset();
                monitor();
                // The sleep sits inside the try, so an interrupt is logged like any other error
                // and the loop keeps going.
                sleep(updateSeconds * 1000);
            } catch (Exception e) {
                LOG.error(LOG_PREFIX + "Error in PG Cluster Monitor", e);
            }
        }
        // Runs once the loop has ended, whichever way monitoring was cleared.
        processMonitorShutdown();
    }

    @Override
    public boolean canShutdown() {
        // Shutdown is refused while a self-promotion marker exists, while the local status is
        // SYNCING, or while this leader has members in a pending sync state.
        return !isSelfPromoted() &&
                (status == null || status
                        .getFlockStatus() != SYNCING) &&
                !isSomeoneSyncingFromMe();
    }

    /**
     * Only a leader can be a sync source here; for it, reduce ORs one flag per member status and
     * returns true as soon as any status falls in PENDING_SYNC_STATES.
     */
    private boolean isSomeoneSyncingFromMe() {
        if (status.getFlockRole() == LEADER) {
            try {
                return flockManagementDao
                        .getAllMemberStatus()
                        .stream()
                        .map(s -> PENDING_SYNC_STATES
                                .contains(s.getFlockStatus()))
                        .reduce(false, (a, b) -> a || b);
            } catch (PgFlockConfigException e) {
                LOG.error("Failed to check if anyone is syncing from this cluster", e);
                // An unreadable member list counts as someone syncing, which keeps canShutdown
                // returning false.
                return true;
            }
        }
        return false;
    }

    @Override
    public void rejoinFlock(boolean skipFenceCheck, boolean fetchFlockConfig) {
        do {
            try {
                status = localCluster.status();

                if (fetchFlockConfig) {
                    flockConfig = flockManagementDao.getFlockConfig();
                }

                if (status.isRunning() && status.getFlockRole() == LEADER && !flockConfig.getLeader().getId().equals(localCluster.getConfig().getId())) {
                    //local cluster has not been elected to lead so nothing to do
                    return;
                }

                // A manual fence comes from this cluster's own entry in the standby list; a
                // cluster that is not listed as a standby counts as not fenced.
                boolean manuallyFenced = getStandbyById(localCluster.getConfig().getId()).map(PgClusterConfig::isFenced).orElse(false);
                boolean shouldAutoFence = flockConfig.isAutoFence();

                // The fence flag is stored in the local config, where canStart, processFencedNode
                // and processRoleChange read it; skipFenceCheck forces it false.
                localCluster.getConfig().setFenced(!skipFenceCheck && (manuallyFenced || shouldAutoFence));
                if (localCluster.getConfig().isFenced()) {
                    status.setFlockStatus(FENCED);
                    LOG.info(LOG_PREFIX + "Local Cluster has been fenced (manual={}, auto={}), will not attempt to join flock", manuallyFenced, shouldAutoFence);
                } else {
                    LOG.info(LOG_PREFIX + "Attempting to re-join flock: id = {} role = {} flock leader = {}", status.getId(), status.getFlockRole(), flockConfig.getLeader().getId());
                    // Queued EditFlockConfigMessage entries for this cluster are dropped before
                    // the role change, so they are not processed after the rejoin.
                    flockManagementDao.deleteMessagesFor(localCluster.getConfig().getId(), EditFlockConfigMessage.class);
                    processRoleChange();
                }
            } catch (Exception e) {
                LOG.warn(LOG_PREFIX + "Re-join attempt failed.");
                LOG.debug(LOG_PREFIX + "Re-join exception.", e);
            }
        } while (status != null && status.getFlockStatus() == PENDING_INIT);
    }

    @Override
    public void scheduleRestart() {
        // Only sets the flag; the restart itself happens at the start of the next cycle on the
        // monitor thread.
        this.restartRequested = true;
    }

    /**
     * Step order matters: a pending restart goes first, leader reachability is checked before the
     * status is re-read, and promotion replaces the usual processing for that cycle so a standby
     * never promotes and rejoins in the same pass.
     */
    private void monitor() throws PgClusterProcessException, PgClusterInitException, InterruptedException, PgFlockConfigException {

        if (restartRequested) {
            processRestart();
        }

        // A successful read through the flock DAO counts as seeing the leader; shouldPromote
        // measures the time since the last one.
        if (isLeaderActive()) {
            localLeaderLastSeen = System.currentTimeMillis();
        }

        status = localCluster.status();
        status.setVersion(version);
        try {
            // A stopped, offline cluster that is not fenced or kicked is started; otherwise
            // processFailedStart counts a START_FAILED state.
            if (canStart()) {
                LOG.warn(LOG_PREFIX + "Local Cluster is not running, attempting to start");
                localCluster.start();
            } else {
                processFailedStart();
            }

            if (canPromote() && shouldPromote()) {
                LOG.warn(LOG_PREFIX + "Leader has been unreachable past the timeout, issuing local Promote");
                selfPromotePhaseOne();
            } else {
                processMessages();
                processFencedNode();
                processFailedSync();
                processActiveNode();
            }

        } catch (PgFlockNotInitialisedException ex) {
            LOG.debug("Flock not yet initialised", ex);
        } catch (PgFlockConfigException ex) {
            LOG.warn(LOG_PREFIX + "Unable to contact Local Cluster to read PG Flock details\n" + ex.getMessage());
            LOG.debug(LOG_PREFIX + "Exception", ex);
            // Reached when the cluster is started and running but exactly one of its main address
            // and loopback answered, for example main reachable and loopback not; the cluster is
            // then stopped so it can be started afresh.
            if (!isStartedOk()) {
                LOG.warn(LOG_PREFIX + "Local Cluster is not Listening on configured interfaces, attempting to stop");
                LOG.info(localCluster.stop());
            }
        } finally {
            // Runs after the handled exceptions and also before any other exception leaves
            // monitor(), so each cycle publishes a heartbeat.
            if (status.getFlockStatus() != ONLINE) {
                LOG.warn(LOG_PREFIX + "Local cluster is not healthy: ID: {}, Running: {}, Start Time: {}, Role: {}, Status: {}",
                        status.getId(),
                        status.isRunning(),
                        status.getStartTime(),
                        status.getFlockRole().name(),
                        status.getFlockStatus().name());
            }
            status.setHeartbeat(System.currentTimeMillis());
            reportStatus();
        }
    }

    /**
     * True only when the flock DAO returns a non-null config; every handled failure returns false,
     * and an ACL failure also marks this cluster as removed from the flock.
     */
    private boolean isLeaderActive() {
        try {
            PgFlockConfig globalConfig = flockManagementDao.getFlockConfig();
            return globalConfig != null;
        } catch (PgFlockNotInitialisedException ex) {
            LOG.debug(LOG_PREFIX + "Flock not yet initialised", ex);
        } catch (PgFlockAclMissingException ex) {
            LOG.error(LOG_PREFIX + "Unable to contact a running Leader due to ACL error. Has this Cluster been removed from the Flock?");
            kickedFromFlock = true;
            // At this point status still holds the snapshot from the previous cycle or from
            // rejoinFlock, because monitor() re-reads it after this call.
            if (status.isRunning()) {
                LOG.error(LOG_PREFIX + "Shutting down local cluster until ACL issue resolved");
                try {
                    localCluster.stop();
                } catch (PgClusterProcessException e) {
                    LOG.error(LOG_PREFIX + "Failed to stop cluster", e);
                }
            }
        } catch (PgFlockConfigException ex) {
            LOG.warn(LOG_PREFIX + "Unable to contact a running Leader to read PG Flock details\n" + ex.getMessage());
            LOG.debug(LOG_PREFIX + "Exception", ex);
        }

        return false;
    }

    /**
     * Every failure is logged and swallowed, so reporting never breaks a cycle or a shutdown.
     */
    private void reportStatus() {
        try {
            flockManagementDao.setStatus(status);
        } catch (PgFlockNotInitialisedException ex) {
            LOG.debug("Flock not yet initialised", ex);
        } catch (Exception e) {
            LOG.warn("Failed to report status to Leader" + e.getMessage());
            LOG.debug("Failed to report status to Leader", e);
        }
    }

    /**
     * Replication checks run only when not self-promoting; the rest runs only when the node is
     * ONLINE, and it then either finishes a pending self-promotion or carries out the normal
     * leader and standby duties.
     */
    private void processActiveNode() throws PgFlockConfigException, PgClusterProcessException, PgClusterInitException {
        if (!isSelfPromoted()) {
            fetchReplicationStats();
            processStalledStandby();
        }
        if (status.getFlockStatus() == ONLINE) {
            cleanupPreRejoinBackup();
            resetStartAttempts();
            // The flock config is re-read through a read-only DAO on the local cluster, so the
            // node acts on its own replicated copy of the metadata.
            flockConfig = getLocalFlockConfig();
            if (isSelfPromoted()) {
                selfPromotePhaseTwo();
            } else {
                processSegmentedFlock();
                processRoleChange();
                processOfflineNodes();
            }
        }
    }

    private void resetStartAttempts() {
        this.startAttemptsRemaining = MAX_START_ATTEMPTS;
    }

    private void setSelfPromoted(boolean promoted) throws PgClusterProcessException {
        try {
            if (promoted) {
                // The marker holds the current PID so phase two can tell whether the promoted
                // process has since been restarted.
                FileUtils.writeStringToFile(getSelfPromotedFile(), String.valueOf(status.getPid()));
            } else {
                // The result of delete is ignored, so a marker that cannot be removed stays in
                // place and keeps isSelfPromoted true.
                getSelfPromotedFile().delete();
            }
        } catch (IOException e) {
            throw new PgClusterProcessException("Unable to set self promotion flag", e);
        }
    }

    private boolean isSelfPromoted() {
        return getSelfPromotedFile().exists();
    }

    private int getPromotedPid() {
        try {
            // Any read or parse failure yields -1, which never matches a real PID, so phase two
            // then retries phase one.
            return Integer.parseInt(FileUtils.readFileToString(getSelfPromotedFile()).trim());
        } catch (Exception e) {
            LOG.error(LOG_PREFIX + "Unable to read promote PID", e);
            return -1;
        }
    }

    private File getSelfPromotedFile() {
        File clusterDir = new File(localCluster.getConfig().getDataDir());
        // Being a file in the data directory, the marker outlives this monitor instance.
        return new File(clusterDir, "pgflock.promoting");
    }

    private File getPreRejoinBackupFile() {
        // Resolved against the working directory and named by cluster id, for example id "a1"
        // gives "a1-rejoin.backup.zip".
        return new File(String.format("%s-rejoin.backup.zip", localCluster.getConfig().getId().toString()));
    }

    private void cleanupPreRejoinBackup() {
        // delete returns false when there is no backup, so the message is only logged when one was
        // actually removed.
        if (getPreRejoinBackupFile().delete()) {
            LOG.info(LOG_PREFIX + "Removed pre rejoin backup as cluster is now in healthy state");
        }
    }

    private void processMonitorShutdown() {
        // The recovery callback runs only after a watchdog expiry; a graceful stop just cancels
        // the watchdog.
        if (watchdog.isExpired()) {
            if (restartCallback != null) {
                LOG.error(LOG_PREFIX + "Cluster Monitor has been terminated due to a watchdog timeout. Invoking recovery method");
                restartCallback.accept(localCluster);
            }
        }
        watchdog.cancel();
    }

    public void watchdogTimeout(PgWatchdog wd) {
        // The loop ends after the running cycle returns; nothing interrupts it.
        monitoring = false;
    }

    private void processFailedSync() throws PgClusterProcessException {
        if (status.getFlockStatus() == SYNC_FAILED) {
            reportStatus();
            // With the leader reachable, clearing localLeaderId makes processRoleChange treat the
            // leader as new and run a fresh join.
            if (isLeaderActive()) {
                localLeaderId = "";
                rejoinFlock(false, true);
            } else {
                //leader is not available anymore
                if (flockConfig.isBackupBeforeJoin()) {
                    restorePreRejoinBackup();
                } else {
                    backOff("Local Cluster is in failed sync state, backing off");
                }
            }
        }
    }

    private void restorePreRejoinBackup() throws PgClusterProcessException {
        File recoveryFile = getPreRejoinBackupFile();
        // Without a backup file the cluster is left as it is and only a warning is logged.
        if (getPreRejoinBackupFile().exists()) {
            // The cluster is stopped before restoring; any restore failure is only logged, so the
            // cluster may stay stopped.
            localCluster.stop();
            try {
                LOG.error(LOG_PREFIX + "Leader went away while this cluster was attempting to sync. Restoring pre sync backup");
                try (FileInputStream in = new FileInputStream(recoveryFile)) {
                    localCluster.restore(flockConfig, in);
                }
                //the self promotion flag makes the next active cycle run self promotion phase two
                setSelfPromoted(true);
            } catch (Exception e) {
                LOG.error(LOG_PREFIX + "Failed to recover local cluster from pre rejoin backup", e);
            }
        } else {
            LOG.warn(LOG_PREFIX + "No pre rejoin backup is available for restore");
        }
    }

    private void selfPromotePhaseOne() throws PgClusterProcessException {
        LOG.warn(LOG_PREFIX + "Starting self promotion phase 1");
        // The marker is written before promote is issued, so a promote that fails midway still
        // leads to phase two on a later online cycle.
        setSelfPromoted(true);
        LOG.warn(localCluster.promote());
    }

    private void selfPromotePhaseTwo() throws PgFlockConfigException, PgClusterProcessException {
        LOG.warn(LOG_PREFIX + "Starting self promotion phase 2");
        // A PID mismatch means the process restarted after the promote; phase one is reissued, but
        // phase two still goes on to unlock accounts and reset the metadata, which clears the
        // marker.
        if (getPromotedPid() != status.getPid()) {
            LOG.warn(LOG_PREFIX + "Cluster PID has changed since promote command was issued. Will retry phase 1");
            try {
                selfPromotePhaseOne();
            } catch (PgClusterProcessException e) {
                LOG.warn("Promote command failed", e);
            }
        }
        setHandoverAccountsLocked(false);
        resetLeaderStateToMe();
    }

    /**
     * When the flock config names another leader, that leader moves into the standby list and the
     * local cluster takes its place; for example, leader B with standbys A and C, run on A,
     * becomes leader A with standbys C and B.
     */
    private void resetLeaderStateToMe() throws PgClusterProcessException, PgFlockConfigException {
        LOG.warn(LOG_PREFIX + "Resetting flock meta data");
        LOG.warn(LOG_PREFIX + "Before:\n" + getFlockMetaDataSummary());
        if (!flockConfig.getLeader().equals(localCluster.getConfig())) {
            flockConfig.getStandbys().remove(localCluster.getConfig());
            flockConfig.getStandbys().add(flockConfig.getLeader());
            flockConfig.setLeader(localCluster.getConfig());
        }
        // The result is written through a writable DAO on the local cluster, applied to the local
        // process, adopted as localLeaderId, and only then is the self-promotion marker cleared.
        getDaoFor(localCluster, false).setFlockConfig(flockConfig);
        localCluster.refreshConfig(flockConfig);
        localLeaderId = localCluster.getConfig().getId();
        setSelfPromoted(false);
        LOG.warn(LOG_PREFIX + "After:\n" + getFlockMetaDataSummary());
    }

    private String getFlockMetaDataSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("Leader : ").append(flockConfig.getLeader().getName()).append("\n").append("Standbys:\n");
        // Every standby name is followed by a comma, for example "Leader : A\nStandbys:\nC,B,".
        flockConfig.getStandbys().stream().map(s -> s.getName() + ",").forEach(builder::append);
        return builder.toString();
    }

    private void processRoleChange() throws PgClusterProcessException, PgClusterInitException {
        PgClusterConfig localConfig = localCluster.getConfig();
        // A started leader and a fenced cluster are left as they are.
        if ((status.getFlockRole() == LEADER && localCluster.status().isStarted()) || localConfig.isFenced()) {
            return;
        }
        String remoteLeaderId = flockConfig.getLeader().getId();
        // Nothing happens while the flock leader matches localLeaderId; it is updated only at the
        // end, so any early return or exception leaves the change to be retried next cycle.
        if (!remoteLeaderId.equals(localLeaderId)) {
            LOG.warn(LOG_PREFIX + "PG Flock has a new Leader: {} ({})", remoteLeaderId, flockConfig.getLeader().getName());

            if (flockConfig.getLeader().getId().equals(localConfig.getId())) {
                // A node that is still syncing cannot promote; since localLeaderId is not updated,
                // the election is reconsidered next cycle.
                if (status.getFlockStatus() == SYNCING) {
                    LOG.warn(LOG_PREFIX + "Local Cluster has been elected the new Flock Leader but is not in a promotable state");
                    return;
                } else {
                    LOG.warn(LOG_PREFIX + "Local Cluster has been elected the new Flock Leader, issuing local Promote");
                    selfPromotePhaseOne();
                }
            } else {
                // Process details from the new leader are used as a reachability check before the
                // local cluster is stopped.
                if (!getDaoFor(flockConfig.getLeader(), false).getProcessDetails().isPresent()) {
                    LOG.warn(LOG_PREFIX + "Unable to contact new Flock Leader, will not attempt to join");
                    return;
                }
                LOG.warn(LOG_PREFIX + "Rejoining flock under new leader");
                // The fallback backup is taken only from an ONLINE node; if it fails, the
                // exception is thrown before the cluster is stopped, so the node keeps running as
                // it is.
                if (flockConfig.isBackupBeforeJoin() && status.getFlockStatus() == ONLINE) {
                    LOG.warn(LOG_PREFIX + "Taking a backup that will be used as a fallback if the rejoin fails");
                    try (FileOutputStream out = new FileOutputStream(getPreRejoinBackupFile())) {
                        localCluster.backup(flockConfig.getSuperUser(), out);
                    } catch (Exception e) {
                        throw new PgClusterProcessException("Failed to perform pre rejoin backup", e);
                    }
                } else {
                    LOG.warn(LOG_PREFIX + "No fallback backup will be taken (current status {}). If the rejoin fails this cluster will not be viable", status.getFlockStatus());
                }
                // Stop, then report SYNCING, then join, so other members see the sync state for
                // the whole join.
                localCluster.stop();
                status.setFlockStatus(SYNCING);
                reportStatus();
                localCluster.join(flockConfig);
            }
            localLeaderId = remoteLeaderId;
        }
    }

    private void processOfflineNodes() throws PgFlockConfigException {
        if (status.getFlockRole() == LEADER && status.getFlockStatus() == ONLINE) {
            // Example: with promoteSeconds 30 and the clock at 100000 ms the cutoff is 70000 ms,
            // so a member whose last heartbeat was 65000 ms is marked offline.
            long cutOff = System.currentTimeMillis() - (promoteSeconds * 1000);
            List<PgClusterStatus> offlineNodes = getDaoFor(localCluster, false)
                    .getAllMemberStatus()
                    .stream()
                    .filter(s -> !s.getId().equals(status.getId()))
                    .filter(s -> s.getFlockStatus() != OFFLINE)
                    .filter(s -> s.getHeartbeat() < cutOff)
                    .peek(s -> {
                        s.setFlockStatus(OFFLINE);
                        s.setFlockRole(HOT_STANDBY);
                        s.setMessage("Auto marked as offline due to missed heartbeats");

                    })
                    .collect(Collectors.toList());

            for (PgClusterStatus node : offlineNodes) {
                long secs = (System.currentTimeMillis() - node.getHeartbeat()) / 1000;
                LOG.warn(LOG_PREFIX + "Node " + node.getId() + " last heartbeat is " + secs + " seconds old, marking as offline");
                // Each changed status is written back through a writable DAO on the local cluster.
                getDaoFor(localCluster, false).setStatus(node);
            }
        }
    }

    private void fetchReplicationStats() {
        // Only an online standby is checked; every other role or state keeps lastGoodRepTime
        // current, so a later stall is timed from when checking began.
        if (status.getFlockRole() == HOT_STANDBY && status.getFlockStatus() == ONLINE) {

            getDaoFor(localCluster, true).getProcessDetails().ifPresent(p -> p.getLastXactTime().ifPresent(status::setFlockXactTimestamp));

            Optional<PgClusterProcess> localProcessDetails = getDaoFor(localCluster, true).getProcessDetails();
            localProcessDetails.ifPresent(p -> p.getLastXactTime().ifPresent(status::setFlockXactTimestamp));

            // Replication counts only when the local process answers and the flock DAO reports a
            // replication mode for this cluster's config.
            boolean isReplicating = localProcessDetails.isPresent() && flockManagementDao.getReplicationMode(localCluster.getConfig()).isPresent();
            if (!isReplicating && !recoveringFromStall) {
                status.setFlockStatus(STALLED);
                try {
                    // The flock config is re-read so processStalledStandby resyncs from the
                    // current leader.
                    flockConfig = flockManagementDao.getFlockConfig();
                } catch (PgFlockConfigException e) {
                    LOG.warn(LOG_PREFIX + " replication has stalled and we're unable to read the flock config from the leader {}", e.getMessage());
                }
            } else {
                lastGoodRepTime = System.currentTimeMillis();
                recoveringFromStall = false;
            }

        } else {
            lastGoodRepTime = System.currentTimeMillis();
        }
    }

    private void processRestart() throws PgFlockConfigException, PgClusterProcessException {
        LOG.warn("Restarting postgres process...");
        // The watchdog is cancelled first; gracefulShutdown then clears monitoring and stops the
        // cluster before the callback receives localCluster.
        watchdog.cancel();
        gracefulShutdown();
        restartCallback.accept(localCluster);
    }

    private void processSegmentedFlock() throws PgClusterProcessException, PgFlockConfigException {
        // Only an online leader asks each listed standby for its own view of the flock; standbys
        // that cannot be read are skipped, and the first view naming a different leader counts as
        // a split.
        if (status.getFlockRole() == LEADER && status.getFlockStatus() == ONLINE) {
            Optional<PgFlockConfig> otherSegment = getDaoFor(localCluster, false)
                    .getFlockConfig()
                    .getStandbys()
                    .stream()
                    .map(this::getFlockConfig)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(c -> !c.getLeader().getId().equals(localCluster.getConfig().getId()))
                    .findFirst();
            if (otherSegment.isPresent()) {
                resolveSegmentation(otherSegment.get());
            }
        }
    }

    private Optional<PgFlockConfig> getFlockConfig(PgClusterConfig cluster) {
        try {
            // Any PgFlockConfigException becomes an empty result, so one unreachable cluster does
            // not stop the caller's stream.
            return Optional.of(getDaoFor(cluster, false).getFlockConfig());
        } catch (PgFlockConfigException e) {
            return Optional.empty();
        }
    }

    private PgFlockConfig getLocalFlockConfig() throws PgFlockConfigException {
        try {
            return getDaoFor(localCluster, true).getFlockConfig();
        } catch (PgFlockNotInitialisedException e) {
            LOG.warn("PgFlock :: flock config cannot be read locally as the cluster is not initialised yet. Will read from Leader instead");
            try {
                LOG.warn("PgFlock :: stopping local cluster to allow us to discover the Leader");
                localCluster.stop();
                this.status = localCluster.status();
            } catch (PgClusterProcessException ex) {
                LOG.error("PgFlock :: Failed to stop local cluster", ex);
            }
            return flockManagementDao.getFlockConfig();
        }
    }

    private void resolveSegmentation(PgFlockConfig otherSegment) throws PgFlockConfigException, PgClusterProcessException {
        LOG.error(LOG_PREFIX + "****PgFlock Segmentation detected****");
        LOG.error(LOG_PREFIX + "Another Cluster is claiming to be the Flock leader: {} ({})", otherSegment.getLeader().getId(), otherSegment.getLeader().getName());
        LOG.error(LOG_PREFIX + "My ID is: " + localCluster.getConfig().getId());

        if (otherSegment.getLeader().getId().equals(localCluster.getConfig().getId())) {
            LOG.error(LOG_PREFIX + "Conflict resolution isn't needed, the other segment's meta data already says we're the leader.");
            return;
        }

        Optional<PgClusterProcess> remoteProcessInfo = getDaoFor(otherSegment.getLeader(), false).getProcessDetails();
        Optional<PgClusterProcess> localProcessInfo = getDaoFor(localCluster, false).getProcessDetails();

        // The cluster whose process started earlier keeps leadership; on equal start times, the
        // one with the lexicographically smaller id wins.
        if (remoteProcessInfo.isPresent() && localProcessInfo.isPresent()) {
            long localStartTime = localProcessInfo.get().getStartTime();
            long remoteStartTime = remoteProcessInfo.get().getStartTime();
            boolean localWins = true;

            LOG.warn(LOG_PREFIX + "Local Start Time: {}, Remote Start Time: {}", localStartTime, remoteStartTime);

            if (remoteStartTime < localStartTime) {
                localWins = false;
            } else if (remoteStartTime == localStartTime) {
                //we use ID as final point of resolution
                localWins = otherSegment.getLeader().getId().compareTo(localCluster.getConfig().getId()) > 0;
            }
            if (localWins) {
                LOG.warn(LOG_PREFIX + "I win, will continue to operate as a Leader");
                resetLeaderStateToMe();
            } else {
                LOG.warn(LOG_PREFIX + "Other Leader wins, I'll demote myself and rejoin as a standby");
                // The loser takes the winner's config and rejoins without fetching a new one, so
                // rejoinFlock works from that segment's view of the leader.
                flockConfig = otherSegment;
                localCluster.stop();
                rejoinFlock(false, false);
            }
        } else {
            // When either process cannot be read, this node reasserts its own leader metadata and
            // reloads it from the local cluster.
            LOG.error(LOG_PREFIX + "Unable to resolve a segmentation resolution. I'll remain a Leader for now");
            resetLeaderStateToMe();
            flockConfig = getDaoFor(localCluster, false).getFlockConfig();
        }
    }

    private void processStalledStandby() throws PgClusterInitException, PgClusterProcessException, PgFlockConfigException {
        // Example: with stalledStandbyTimeout 60, a resync starts only when the last good
        // replication is more than 60 seconds old and the status is STALLED.
        long cutOff = System.currentTimeMillis() - (stalledStandbyTimeout * 1000);
        if (status.getFlockStatus() == STALLED && lastGoodRepTime < cutOff && !recoveringFromStall) {
            LOG.error(LOG_PREFIX + "Local cluster replication has stalled, triggering fully copy from Leader");
            // The flag is set before the stop and full sync, so fetchReplicationStats will not
            // mark STALLED again until replication is seen.
            recoveringFromStall = true;
            localCluster.stop();
            // Setting localLeaderId to the current leader stops processRoleChange from treating
            // that leader as new and starting a second join.
            this.localLeaderId = flockConfig.getLeader().getId();
            localCluster.joinWithFullSync(flockConfig);
        }
    }

    private void processFencedNode() throws PgClusterProcessException, PgFlockConfigException {
        if (localCluster.getConfig().isFenced()) {
            // A fenced node that is not yet OFFLINE is shut down gracefully, which also ends the
            // monitor loop, and is passed to the restart callback.
            if (status.getFlockStatus() != OFFLINE) {
                watchdog.cancel();
                gracefulShutdown();
                restartCallback.accept(localCluster);
            }
            status.setFlockStatus(FENCED);
            reportStatus();
            // The config is re-read and the thread pauses every cycle while fenced.
            flockConfig = flockManagementDao.getFlockConfig();
            backOff("Local Cluster has been Fenced");
        }
    }

    private void processFailedStart() throws PgClusterInitException, PgClusterProcessException, PgFlockConfigException {
        // Each START_FAILED cycle stops the cluster and uses one attempt; with three attempts the
        // counts go 3, 2, 1, 0, and recovery runs at 0.
        if (status.getFlockStatus() == START_FAILED) {
            localCluster.stop();
            startAttemptsRemaining--;
            if (startAttemptsRemaining == 0) {
                // A standby with a reachable leader is rebuilt by full sync; any other node
                // restores its pre-rejoin backup if enabled, or backs off.
                if (isLeaderActive() && status.getFlockRole() == PgFlockClusterRole.HOT_STANDBY) {
                    LOG.error(LOG_PREFIX + "Local cluster is failing to start, triggering full copy from Leader");
                    flockConfig = flockManagementDao.getFlockConfig();
                    localLeaderId = flockConfig.getLeader().getId();
                    localCluster.joinWithFullSync(flockConfig);
                } else {
                    if (flockConfig.isBackupBeforeJoin()) {
                        restorePreRejoinBackup();
                    } else {
                        backOff("Local Cluster is failing to start");
                    }
                }
                // The counter is refilled after a recovery attempt so a later failure gets the
                // full number of tries again.
                resetStartAttempts();
            }
        }
    }


    /**
     * Messages are read and deleted inside one transaction; a PgFlockConfigException anywhere
     * rolls it back, so deleted messages come back for the next cycle.
     */
    private void processMessages() {
        try {
            if (getPendingMessageCount() > 0) {
                flockManagementDao.startTransaction();
                List<AbstractPgMessage> messages = flockManagementDao.getMessagesFor(localCluster.getConfig().getId());
                for (AbstractPgMessage message : messages) {
                    LOG.info(LOG_PREFIX + "Processing message type: " + message.getClass().getName());
                    // Until a flock config with a leader has been read, only an InitLeaderMessage
                    // may be processed; any other message aborts the whole batch.
                    if (!isFlockConfigValid() && !(message instanceof InitLeaderMessage)) {
                        throw new PgFlockConfigException("Unable to process message as valid flock config has not been read yet");
                    }
                    // Each message is deleted before it is processed, so in a committed batch no
                    // message is handled twice.
                    flockManagementDao.deleteMessage(message.getId());
                    message.process(localCluster, this, flockConfig);
                }
                // A leader writes back the flock config after processing, so changes the messages
                // made to it are saved in the same transaction.
                if (status.getFlockRole() == LEADER) {
                    flockManagementDao.setFlockConfig(flockConfig);
                }
                flockManagementDao.commit();
            }
        } catch (PgFlockConfigException e) {
            LOG.error(LOG_PREFIX + "Failed to process messages {}", e.getMessage());
            LOG.info(LOG_PREFIX + "Failed to process messages", e);
            flockManagementDao.rollback();
        }
    }

    /**
     * The returned count always comes from the flock DAO.
     */
    private int getPendingMessageCount() throws PgFlockConfigException {
        String myId = localCluster.getConfig().getId();
        if (status.getFlockStatus() == ONLINE) {
            getDaoFor(localCluster, true).getMessageCountFor(myId);
        }
        return flockManagementDao.getMessageCountFor(myId);
    }

    private boolean isFlockConfigValid() {
        // A config counts as valid once it exists and names a leader.
        return flockConfig != null && flockConfig.getLeader() != null;
    }

    private void backOff(String why) {
        LOG.warn(LOG_PREFIX + "{}. Backing off for {} seconds", why, BACKOFF_SECS);
        // Interrupts during the pause are ignored.
        quietSleep(TimeUnit.SECONDS.toMillis(BACKOFF_SECS));
    }

    private boolean canStart() {
        // A start is tried only when the cluster is neither running nor started, not removed from
        // the flock, not fenced, and marked OFFLINE.
        return !status.isRunning()
                && !status.isStarted()
                && !kickedFromFlock
                && !localCluster.getConfig().isFenced()
                && status.getFlockStatus() == OFFLINE;
    }

    private boolean canPromote() {
        // Only an online standby that is not already self-promoting and was not removed from the
        // flock may promote.
        return status.getFlockRole() == HOT_STANDBY
                && !isSelfPromoted()
                && !kickedFromFlock
                && status.getFlockStatus() == ONLINE;

    }

    private boolean isStartedOk() {
        // False only when the cluster is started and running and exactly one of its two addresses
        // answered; with zero or two answering it counts as fine.
        return !status.isStarted() || !status.isRunning() || getListeningIpCount() != 1;
    }

    private boolean shouldPromote() {
        // Integer division truncates: with promoteSeconds 30, 30.9 seconds unseen gives 30 and
        // does not promote, while 31 seconds does.
        return ((System.currentTimeMillis() - localLeaderLastSeen) / 1000) > promoteSeconds;
    }

    private int getListeningIpCount() {
        PgFlockConfig mainIpConfig = null, loopbackConfig = null;

        try {
            // A copy of the local config pointed at the loopback address is probed with a
            // read-only DAO alongside the configured address.
            PgClusterConfig config = localCluster.getConfig().clone();
            config.setIp("127.0.0.1");
            loopbackConfig = getDaoFor(config, true).getFlockConfig();
            mainIpConfig = getDaoFor(localCluster, true).getFlockConfig();
        } catch (Exception e) {
            LOG.info(LOG_PREFIX + "Error checking DB connectivity", e);
        }

        // Counts the addresses that returned a config: 0, 1 or 2.
        return (mainIpConfig != null ? 1 : 0) + (loopbackConfig != null ? 1 : 0);
    }

    private void setHandoverAccountsLocked(boolean locked) throws PgFlockConfigException {
        PgManagementDao dao = getDaoFor(localCluster, false);
        LOG.warn(LOG_PREFIX + "Setting account locked status to {}", locked);
        // Each listed account is locked or unlocked on the local cluster; locking also kicks that
        // user's current sessions.
        for (String user : flockConfig.getAccountsToLockDuringFailover()) {
            dao.setAccountLocked(user, locked);
            if (locked) {
                dao.kickUser(user);
            }
        }
    }

    private void handoverLeaderRole(PgClusterConfig newLeader) throws PgFlockConfigException, PgClusterProcessException {

        // Accounts are locked and their sessions kicked before the role moves.
        setHandoverAccountsLocked(true);

        LOG.warn(LOG_PREFIX + "Signaling new Leader to promote self");
        // The old leader joins the standby list and the new leader leaves it, then the recovery
        // file and the flock config are updated so this node follows the new leader.
        flockConfig.getStandbys().add(flockConfig.getLeader());
        flockConfig.getStandbys().remove(newLeader);
        flockConfig.setLeader(newLeader);
        localCluster.writeRecoveryFile(flockConfig);
        getDaoFor(localCluster, false).setFlockConfig(flockConfig);

        // Polls once a second, at most promoteSeconds times, until the new leader no longer shows
        // a replication mode, which is taken as it having left replication to promote.
        for (int i = 0; i < promoteSeconds; i++) {
            LOG.warn(LOG_PREFIX + "Waiting for new Leader to disconnect");
            if (flockManagementDao.getReplicationMode(newLeader).isPresent()) {
                quietSleep(1000);
            } else {
                break;
            }
        }
        if (flockManagementDao.getReplicationMode(newLeader).isPresent()) {
            //havnt seen the leader leave in the given timeframe but nothing more we can do.
            LOG.warn(LOG_PREFIX + "Failed to transfer Leader Role");
        }
    }

    /**
     * Picks among online standbys, ordered by most recent transaction timestamp first, the first
     * whose config is in the standby list and which is still replicating; for example timestamps
     * 500 and 700 try the 700 node first.
     */
    private Optional<PgClusterConfig> getNewLeaderCandidateName() {
        if (flockConfig != null) {
            try {
                return getDaoFor(localCluster, false)
                        .getAllMemberStatus()
                        .stream()
                        .filter(s -> s.getFlockRole() == PgFlockClusterRole.HOT_STANDBY)
                        .filter(s -> s.getFlockStatus() == ONLINE)
                        .sorted((s1, s2) -> Long.compare(s2.getFlockXactTimestamp(), s1.getFlockXactTimestamp()))
                        .map(PgClusterStatus::getId)
                        .map(this::getStandbyById)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .filter(c -> getDaoFor(localCluster, false).getReplicationMode(c).isPresent())
                        .findFirst();
            } catch (PgFlockConfigException e) {
                LOG.error("PgFlock :: Unable to determine new Flock Leader: ", e);
            }
        }
        return Optional.empty();
    }

    private Optional<PgClusterConfig> getStandbyById(String id) {
        // Only the standby list is searched, so the leader's own id is never found.
        return flockConfig
                .getStandbys()
                .stream()
                .filter(s -> s.getId().equals(id))
                .findFirst();
    }

    private void quietSleep(long millis) {
        try {
            // An interrupt ends the sleep early and is swallowed, so the thread's interrupted flag
            // is not restored.
            sleep(millis);
        } catch (InterruptedException e) {
            //do nothing
        }
    }

    private PgManagementDao getDaoFor(PgCluster cluster, boolean readOnly) {
        return getDaoFor(cluster.getConfig(), readOnly);
    }

    /**
     * A new DAO is built for every call, carrying the flockConfig current at that moment and the
     * read-only flag.
     */
    private PgManagementDao getDaoFor(PgClusterConfig cluster, boolean readOnly) {
        PgDirectManageDaoRequest request = new PgDirectManageDaoRequest();
        request.setReadOnly(readOnly);
        request.setFlock(flockConfig);
        request.setTarget(cluster);
        return directManageDaoSupplier.apply(request);
    }
}
