/*
 * Manages a local PostgreSQL data directory by running the server's command-line tools from the
 * configured home's bin directory and rewriting its config files in place. The lifecycle calls
 * share the mutable config, startTime and the adoptive sync task. init, join and joinWithFullSync
 * refuse while startTime is set, and restore refuses while pg_ctl reports a running server.
 * Joining a flock launches pg_rewind as a monitored background process; its completion callback
 * falls back to pg_basebackup on failure and, on success, rewrites config, writes recovery.conf
 * and restarts the server. Status comes from pg_ctl status output plus marker files in the data
 * directory. Backups are zip archives holding three key entries, the HBA file and a pg_dumpall
 * stream, and restore reads them back in that same order.
 */
package com.fennoza.postgres.service.impl;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgConfigProperty;
import com.fennoza.postgres.bean.cluster.PgCredentials;
import com.fennoza.postgres.bean.cluster.PgLocalClusterStatus;
import com.fennoza.postgres.bean.cluster.PgSSLKeyPair;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.constants.cluster.PgClusterConstants;
import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;
import com.fennoza.postgres.error.cluster.PgClusterInitException;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgTaskMonitor;
import com.fennoza.postgres.service.PgWatchdog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform neutral implementation of PgCluster
 */
public abstract class AbstractPgCluster implements PgCluster {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractPgCluster.class);

	/**
	 * Replaced by updateLocalConfig with this node's entry from a flock config; every data-dir
	 * path, port and IP used below is read from it.
	 */
	private PgClusterConfig config;

	/**
	 * Zero means not started. It is set to epoch millis when start() runs, when status() first
	 * sees a running server, or on promote, and stop() clears it. It drives the started flag,
	 * STARTING and START_FAILED, and the "must be stopped" guards.
	 */
	private long startTime = 0;
	/**
	 * Monitor of the running pg_rewind or pg_basebackup process; while it reports running, the
	 * cluster counts as being adopted (SYNCING status, HOT_STANDBY role).
	 */
	private PgTaskMonitor adoptiveSyncTask;
	/**
	 * Flock being joined. It must be set before fastSync or fullSync run, because their connection
	 * strings and postSyncSetup read it.
	 */
	private PgFlockConfig adoptiveFlock;

	private MetricRegistry metricRegistry;
	/**
	 * Each context is opened when a sync process is launched and stopped in the matching
	 * completion callback, so the timer measures the tool's whole run.
	 */
	private Timer.Context fullSyncTimeContext, fastSyncTimeContext;

	/**
	 * Registers every sync metric up front so each exists with zero counts before any sync; later
	 * code fetches them again by the same names, and the registry hands back the already
	 * registered metric.
	 */
	public AbstractPgCluster(PgClusterConfig config, MetricRegistry metricRegistry) {
		this.config = config;
		this.metricRegistry = metricRegistry;
		/*timers*/
		metricRegistry.timer("pgflock_fast_sync_time");
		/*meters*/
		metricRegistry.meter("pgflock_fast_sync_rate");
		metricRegistry.meter("pgflock_fast_sync_fail_rate");
		/*timers*/
		metricRegistry.timer("pgflock_full_sync_time");
		/*meters*/
		metricRegistry.meter("pgflock_full_sync_rate");
		metricRegistry.meter("pgflock_full_sync_fail_rate");
	}

	/**
	 * Creates a fresh leader cluster and returns the tools' combined output. Note that the flock
	 * argument is changed: its leader is set to this node.
	 */
	@Override
	public String init(PgFlockConfig flock, PgSSLKeyPair keys) throws PgClusterInitException {
		if (startTime > 0) {
			throw new PgClusterInitException("Cluster must be stopped first");
		}

		try {
			Process process = runPgCommand(
					"initdb",
					"--locale", "C",
					"--encoding", "UTF8",
					"--username", "edgevis",
					"--data-checksums");

			// Output is captured before the exit-code check so that the failure message can
			// include it.
			int exitCode = process.waitFor();
			String log = readLogs(process);

			if (exitCode != 0) {
				throw new PgClusterInitException(String.format("initdb returned a non zero exit code: %d\nLog:\n%s", exitCode, log));
			}

			// With null keys no key files are written; fixPermissions only touches server.key if
			// it exists.
			if (keys != null) {
				writeKeys(keys);
			}

			// initdb has just created postgresql.conf; updateKvPs would silently do nothing
			// without it.
			updateConfigFile(flock);

			fixPermissions(flock);

			// psql needs a running server to create roles; createUser also retries start() while
			// connections are refused.
			start();

			/*add super user and replication user*/
			log += "Adding Super User:\n";
			log += createUser(flock.getSuperUser(), PgClusterConstants.SUPER_USER_CLAUSES);
			log += "Adding Replication User:\n";
			log += createUser(flock.getReplicationUser(), PgClusterConstants.REPLICATION_USER_CLAUSES);

			/*Force Leader flag, this cluster is the leader*/
			flock.setLeader(getConfig());

			// The HBA file is rebuilt after setLeader so that the leader's IP gets replication and
			// superuser rules. The reload makes the new rules live without a restart.
			updateHbaFile(flock);

			reload();

			return log;
		} catch (IOException | InterruptedException e) {
			throw new PgClusterInitException("Error during database init", e);
		} catch (PgClusterProcessException e) {
			throw new PgClusterInitException("Error starting or stopping service during init", e);
		}
	}

	/**
	 * Starts standby adoption via fast sync and returns as soon as pg_rewind is launched. The
	 * outcome shows later through status() and the sync log files in the data directory.
	 */
	@Override
	public void join(PgFlockConfig flock) throws PgClusterInitException {
		if (startTime > 0) {
			throw new PgClusterInitException("Cluster must be stopped first");
		}

		adoptiveFlock = flock;

		// Throws if this node's id is in neither the flock's leader nor its standbys.
		updateLocalConfig(flock);
		// Required: while pg_sync_failure.log exists, start() refuses and getFlockStatus reports
		// SYNC_FAILED.
		clearSyncLogFiles();

		try {
			fastSync();
		} catch (IOException e) {
			throw new PgClusterInitException("IO Error during joinFlock attempt", e);
		}
	}

	/**
	 * Like join, but the local config is not replaced from the flock, and the data directory
	 * contents are wiped and recopied with pg_basebackup.
	 */
	@Override
	public void joinWithFullSync(PgFlockConfig flock) throws PgClusterInitException {
		if (startTime > 0) { throw new PgClusterInitException("Cluster must be stopped first"); }

		adoptiveFlock = flock;
		clearSyncLogFiles();

		try {
			fullSync();
		} catch (IOException e) {
			throw new PgClusterInitException("IO Error during joinFlock attempt", e);
		}
	}

	/**
	 * Does nothing if pg_ctl already reports the server running, leaving startTime as it was.
	 */
	@Override
	public void start() throws PgClusterProcessException {
		if (!status().isRunning()) {
			// startTime is set before the sync-failure check and before pg_ctl runs. A refused or
			// failed start therefore still reads as STARTING, then START_FAILED once the startup
			// timeout passes, unless SYNC_FAILED takes precedence.
			startTime = System.currentTimeMillis();
			if (getSyncFailureLogFile().exists()) {
				throw new PgClusterProcessException("Cluster is in a failed sync state");
			}

			try {
				Process process = runPgCommand("pg_ctl", "start");
				int exitCode = process.waitFor();

				if (exitCode != 0) {
					throw new PgClusterProcessException(String.format(
							"Starting cluster returned non zero exit code: %d\nConsult log file\n", exitCode));
				}
			} catch (IOException | InterruptedException e) {
				throw new PgClusterProcessException("IO Error starting cluster", e);
			}
		}
	}


	/**
	 * Builds a snapshot from one pg_ctl status call plus marker files. Each call also sets a fresh
	 * heartbeat.
	 */
	@Override
	public PgLocalClusterStatus status() throws PgClusterProcessException {
		String pgCtlStatus = getServerStatusFromPgCtl();
		boolean running = parseRunning(pgCtlStatus);

		// A server found running that this instance never started gets its start time set to the
		// moment it is first observed.
		if (running && startTime == 0) {
			startTime = System.currentTimeMillis();
		}

		PgLocalClusterStatus status =  new PgLocalClusterStatus();
		status.setId(getConfig().getId());
		status.setHeartbeat(System.currentTimeMillis());
		status.setStarted(startTime > 0);
		status.setRunning(running);
		status.setPid(parsePid(pgCtlStatus));
		status.setStartTime(startTime);
		status.setMessage(getStatusMessage(pgCtlStatus));
		status.setFlockRole(getRole());
		status.setFlockStatus(getFlockStatus(running));
		status.setName(getConfigName());

		return status;
	}

	/**
	 * Stops the server. An in-flight sync is ended first and recorded as a failure, so start()
	 * refuses until a later join clears the sync logs.
	 */
	@Override
	public String stop() throws PgClusterProcessException {
		try {
			if (isBeingAdopted()) {
				/*the sync task thread must terminate first as the underlying PG fork must be whacked*/
				adoptiveSyncTask.terminate();
				logSyncFailure("cluster was stopped before sync could complete");
			}

			// Cleared before pg_ctl runs, so the cluster reports not started even if the stop
			// command fails.
			startTime = 0;
			// A data directory that was never initialised (missing or empty, e.g. on a Derby server) has no server to stop.
			if (ArrayUtils.isEmpty(getDataDirFile().listFiles())) {
				return "No database cluster in " + getConfig().getDataDir();
			}
			Process process = runPgCommand("pg_ctl", "stop");
			// The exit code of pg_ctl stop is not checked; only its output is returned.
			process.waitFor();
			return readLogs(process);
		} catch (IOException | InterruptedException e) {
			throw new PgClusterProcessException("Error stopping cluster", e);
		}
	}

	/**
	 * Promotes a standby. startTime restarts at the promotion moment, before the exit code is
	 * examined.
	 */
	@Override
	public String promote() throws PgClusterProcessException {
		try {
			Process process = runPgCommand("pg_ctl", "promote");
			int exitCode = process.waitFor();
			startTime = System.currentTimeMillis();

			if (exitCode != 0) {
				throw new PgClusterProcessException(String.format(
						"Promoting cluster returned non zero exit code: %d\nConsult log file\n", exitCode));
			}

			return readLogs(process);
		} catch (IOException | InterruptedException e) {
			throw new PgClusterProcessException("Error promoting cluster", e);
		}
	}

	/**
	 * Order matters: the local config is refreshed first, so listen addresses, port and IP in the
	 * rewritten files come from the new flock entry. Files are updated even when the server is
	 * stopped, and they take effect at its next start.
	 */
	@Override
	public String refreshConfig(PgFlockConfig flock) throws PgClusterProcessException {
		try {
			updateLocalConfig(flock);
			updateHbaFile(flock);
			updateConfigFile(flock);
			fixPermissions(flock);

			if (!status().isRunning()) {
				return "Not Running";
			}

			return reload();
		} catch (PgClusterInitException | IOException e) {
			throw new PgClusterProcessException("IO Error while refreshing cluster config", e);
		}
	}


	@Override
	public PgClusterConfig getConfig() {
		return config;
	}

	/**
	 * Returns an empty string when there is no config or no name, so the status name is never
	 * null.
	 */
	private String getConfigName() {
		if (getConfig() != null && getConfig().getName() != null) {
			return getConfig().getName();
		}

		return "";
	}

	/**
	 * Points this node at the flock leader as a streaming standby. The password is escaped twice.
	 * For a'b, the conninfo holds password='a\'b'; the recovery.conf value then has backslashes
	 * doubled and quotes doubled, giving password=''a\\''b''. application_name is this node's id,
	 * which matches the ids the leader puts in synchronous_standby_names.
	 */
	@Override
	public void writeRecoveryFile(PgFlockConfig flock) throws PgClusterProcessException {
		final String format = "%s = '%s'";
		List<String> lines = new ArrayList<>();

		final String leaderConnStr = String.format(
				"host=%s port=%d user=%s password='%s' application_name=%s sslmode=%s",
				flock.getLeader().getIp(),
				flock.getLeader().getPort(),
				flock.getReplicationUser().getUsername(),
				StringUtils.replace(StringUtils.replace(flock.getReplicationUser().getPassword(), "\\", "\\\\"), "'", "\\'"),
				getConfig().getId(),
				getSSLMode(flock));

		lines.add(String.format(format, "standby_mode", "on"));
		lines.add(String.format(format, "primary_conninfo", StringUtils.replace(StringUtils.replace(leaderConnStr, "\\", "\\\\"), "'", "''")));

		try {
			// The atomic rename ensures the server never sees a half-written recovery.conf.
			writeLinesAndAtomicRename("recovery.conf", getConfig().getDataDir(), lines);
			// Adds this node to the caller's flock object as a standby.
			flock.getStandbys().add(getConfig());

			/*remove break glass file if present*/
			new File(getDataDirFile(), "recovery.done").delete();
		} catch (IOException e) {
			throw new PgClusterProcessException("Failed to write recovery file", e);
		}
	}

	/**
	 * Opens a temporary local HBA rule for the dump user, then removes it in finally even if the
	 * dump fails. Any failure, including one from the ACL change itself, is wrapped in a process
	 * exception.
	 */
	@Override
	public void backup(PgCredentials credentials, OutputStream output) throws PgClusterProcessException {
		try {
			try {
				setBackupAclEnabled(credentials.getUsername(), true);
				performPgDump(credentials, output);
			} finally {
				setBackupAclEnabled(credentials.getUsername(), false);
			}
		} catch (Exception e) {
			throw new PgClusterProcessException("Unable to perform native cluster backup", e);
		}
	}

	/**
	 * Forces a WAL reset. On success, recovery.conf is renamed to recovery.done, so getRole no
	 * longer reports HOT_STANDBY because of that file.
	 */
	@Override
	public String resetXLog() throws PgClusterProcessException {
		try {
			Process process = runPgCommand("pg_resetxlog", "-f", getConfig().getDataDir());
			int result = process.waitFor();
			if (result == 0) {
				recoveryDoneFile();
			}

			return readLogs(process);
		} catch (IOException | InterruptedException e) {
			throw new PgClusterProcessException("Error restoring corrupted WAL log", e);
		}
	}

	/**
	 * Rebuilds the cluster from a backup archive. It empties the data directory (keeping the
	 * directory itself), runs init with keys read from the first three entries, which starts the
	 * server, opens the dump ACL, then pipes the data entry into psql. The finally block closes
	 * the ACL and stops the server, so the cluster ends up stopped whatever the outcome.
	 */
	@Override
	public String restore(PgFlockConfig flock, InputStream input) throws PgClusterInitException, PgClusterProcessException {
		StringBuilder log = new StringBuilder();

		if (status().isRunning()) {
			throw new PgClusterInitException("Cluster must be stopped first");
		}

		try {
			ZipArchiveInputStream archive = new ZipArchiveInputStream(input);
			try {
				log.append("Clearing out existing data directory");
				deleteDataDir();

				log.append("Creating empty cluster");
				log.append(init(flock, readKeysFromArchive(archive)));

				setBackupAclEnabled(flock.getSuperUser().getUsername(), true);
				log.append("Restoring data");
				log.append(performPgRestore(flock.getSuperUser(), archive));
			} finally {
				setBackupAclEnabled(flock.getSuperUser().getUsername(), false);
				stop();
			}
		} catch (Exception e) {
			throw new PgClusterProcessException("Unable to perform native cluster restore", e);
		}

		return log.toString();
	}

	/**
	 * Writes the three key strings to the file names that updateConfigFile points the ssl_*
	 * settings at.
	 */
	@Override
	public void writeKeys(PgSSLKeyPair keys) throws PgClusterInitException {
		try {
			FileUtils.writeStringToFile(new File(getConfig().getDataDir(), "server.key"), keys.getPrivateKey());
			FileUtils.writeStringToFile(new File(getConfig().getDataDir(), "server.crt"), keys.getCertificate());
			FileUtils.writeStringToFile(new File(getConfig().getDataDir(), "root.crt"), keys.getCaCertifcate());
		} catch (IOException e) {
			throw new PgClusterInitException("Unable to write key files", e);
		}
	}

	/**
	 * Throws if any of the three files is absent; performPgDump calls this, so a backup needs all
	 * three.
	 */
	@Override
	public PgSSLKeyPair readKeys() throws PgClusterProcessException {
		try {
			PgSSLKeyPair keys = new PgSSLKeyPair();
			keys.setPrivateKey(FileUtils.readFileToString(new File(getConfig().getDataDir(), "server.key")));
			keys.setCertificate(FileUtils.readFileToString(new File(getConfig().getDataDir(), "server.crt")));
			keys.setCaCertifcate(FileUtils.readFileToString(new File(getConfig().getDataDir(), "root.crt")));
			return keys;
		} catch (IOException e) {
			throw new PgClusterProcessException("Unable to read existing key files", e);
		}
	}

	/**
	 * Unlike the Process overload, this always emits both sections, even when one is empty.
	 */
	protected String readLogs(ThreadedInputStreamReader stdOut, ThreadedInputStreamReader stdErr) {
		StringBuilder log = new StringBuilder();

		log.append("STDOUT>>>>>\n");
		log.append(stdOut.getData());
		log.append("<<<<<\n");

		log.append("STDERR>>>>>\n");
		log.append(stdErr.getData());
		log.append("<<<<<\n");

		return log.toString();
	}

	/**
	 * Reads stdout to its end, then stderr, and includes only the non-empty sections. Returns an
	 * empty string when the tool printed nothing.
	 */
	protected String readLogs(Process process) throws IOException {
		StringBuilder log = new StringBuilder();

		String stdOut = IOUtils.toString(process.getInputStream(), "UTF8");
		String stdErr = IOUtils.toString(process.getErrorStream(), "UTF8");

		if (!stdOut.isEmpty()) {
			log.append("STDOUT>>>>>\n");
			log.append(stdOut);
			log.append("<<<<<\n");
		}

		if (!stdErr.isEmpty()) {
			log.append("STDERR>>>>>\n");
			log.append(stdErr);
			log.append("<<<<<\n");
		}

		return log.toString();
	}

	/**
	 * Rewrites element 0 in place to an absolute path under <home>/bin and returns the same array.
	 * Example: with home /opt/pg, {"pg_ctl","start"} becomes {"/opt/pg/bin/pg_ctl","start"}.
	 */
	protected String[] qualifyCommand(String[] cmd) {
		String binDir = new File(getConfig().getHomeDir(), "bin").getAbsolutePath();
		cmd[0] = binDir + File.separator + cmd[0];
		return cmd;
	}

	/**
	 * Connection string for pg_rewind and pg_basebackup against the leader. The password is not
	 * embedded; runPgCommand supplies it through PGPASSWORD.
	 */
	private String getSyncConnectionString(String user, String password) {
		return String.format(
				"host=%s port=%d user=%s dbname=postgres sslmode=%s",
				adoptiveFlock.getLeader().getIp(),
				adoptiveFlock.getLeader().getPort(),
				user,
				getSSLMode(adoptiveFlock));
	}

	/**
	 * False before any sync has been launched and after the task stops running.
	 */
	private boolean isBeingAdopted() {
		return adoptiveSyncTask != null && adoptiveSyncTask.isRunning();
	}

	/**
	 * Rewinds the existing data directory from the leader as superuser. The monitor invokes
	 * fastSyncComplete when the process ends.
	 */
	private void fastSync() throws IOException {
		String connStr = getSyncConnectionString(
				adoptiveFlock.getSuperUser().getUsername(),
				adoptiveFlock.getSuperUser().getPassword());

		Process process = runPgCommand(adoptiveFlock.getSuperUser(),
				"pg_rewind",
				"--source-server", connStr,
				"--target-pgdata", getConfig().getDataDir(),
				"--progress");

		/*stopped when the sync task completes*/
		fastSyncTimeContext = metricRegistry.timer("pgflock_fast_sync_time").time();
		// Storing the new monitor is what makes isBeingAdopted, status and role reflect the sync.
		adoptiveSyncTask = new ExternalPgTaskMonitor(process, "Synchronising (Fast)", this::fastSyncComplete);
	}

	/**
	 * Wipes the data directory contents and copies the leader afresh, streaming WAL and limited to
	 * the configured maximum rate. It is also the fallback from a failed fast sync.
	 */
	private void fullSync() throws IOException {
		// Guard needed because walking a nonexistent directory throws.
		if (getDataDirFile().exists()) {
			deleteDataDir();
		}

		String connStr = getSyncConnectionString(
				adoptiveFlock.getReplicationUser().getUsername(),
				adoptiveFlock.getReplicationUser().getPassword());

		Process process = runPgCommand(adoptiveFlock.getReplicationUser(),
				"pg_basebackup",
				"--dbname", connStr,
				"--pgdata", getConfig().getDataDir(),
				"--xlog-method", "stream",
				"--max-rate", Integer.toString(getConfig().getMaxSyncRate()),
				"--progress");

		/*stopped when the sync task completes*/
		fullSyncTimeContext = metricRegistry.timer("pgflock_full_sync_time").time();
		adoptiveSyncTask = new ExternalPgTaskMonitor(process, "Synchronising (Full)", this::fullSyncComplete);
	}

	/**
	 * On success, runs the standby setup. On failure, it falls back to a full sync. Any exception,
	 * such as failing to launch pg_basebackup, is written to the failure log, which then blocks
	 * start().
	 */
	private void fastSyncComplete(PgTaskMonitor rewindTask) {
		fastSyncTimeContext.stop();
		try {
			if (rewindTask.succeeded()) {
				metricRegistry.meter("pgflock_fast_sync_rate").mark();
				logSyncInfo("Fast sync successful");
				logSyncInfo(rewindTask.getLog());
				postSyncSetup();
			} else {
				metricRegistry.meter("pgflock_fast_sync_fail_rate").mark();
				logSyncInfo("Fast sync failed, will try full sync");
				logSyncInfo(rewindTask.getLog());
				fullSync();
			}
		} catch (Exception e) {
			logSyncFailure(e.getMessage());
		}

	}

	/**
	 * There is no further fallback: a failed full sync writes the tool output to the failure log.
	 */
	private void fullSyncComplete(PgTaskMonitor fullSyncTask) {
		fullSyncTimeContext.stop();

		if (fullSyncTask.succeeded()) {
			metricRegistry.meter("pgflock_full_sync_rate").mark();
			logSyncInfo("Full sync successful");
			logSyncInfo(fullSyncTask.getLog());
			postSyncSetup();
		} else {
			metricRegistry.meter("pgflock_full_sync_fail_rate").mark();
			logSyncFailure(fullSyncTask.getLog());
		}
	}

	/**
	 * Order matters: refreshConfig adopts the flock's settings, recovery.conf makes the server
	 * come up as a standby, the promoting marker is dropped, then the server is started and the
	 * WAL backup directory is removed. The first exception skips the remaining steps and is
	 * recorded as a sync failure.
	 */
	private void postSyncSetup() {
		try {
			refreshConfig(adoptiveFlock);
			writeRecoveryFile(adoptiveFlock);
			deleteSelfPromoted();
			start();
			cleanPGBackupData();
		} catch (Exception e) {
			logSyncFailure(e.getMessage());
		}
	}

	/**
	 * Targets the sibling directory named <dataDir>_wal_backup; FileUtils.deleteDirectory returns
	 * quietly if it does not exist.
	 */
	private void cleanPGBackupData() throws PgClusterProcessException {
		try {
			FileUtils.deleteDirectory(new File(getConfig().getDataDir() + "_wal_backup"));
		} catch (IOException e) {
			throw new PgClusterProcessException("Could not delete Postgres data backup folder.", e);
		}
	}

	/**
	 * The temp file is created in the target's own directory, so ATOMIC_MOVE stays within one
	 * filesystem. SYNC forces the content to disk before the rename, so readers see either the old
	 * file or the complete new one.
	 */
	protected static void writeLinesAndAtomicRename(String fileName, String parentDirectory, List<String> lines) throws IOException {
		File temp = getTemporaryFile(parentDirectory);
		Files.write(temp.toPath(), lines, StandardOpenOption.SYNC, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
		atomicRename(temp, fileName);
	}

	/**
	 * File.delete simply returns false when the marker is absent.
	 */
	private void deleteSelfPromoted() {
		new File(getDataDirFile(), "pgflock.promoting").delete();
	}

	private String getSSLMode(PgFlockConfig flock) {
		return flock.isSslEnabled() ? "require" : "disable";
	}

	/**
	 * Reverse path order deletes children before their parents. Example: /d, /d/base, /d/base/1
	 * are visited as /d/base/1, /d/base, /d, and /d is then filtered out. Links are followed, and
	 * individual delete failures are ignored.
	 */
	private void deleteDataDir() throws IOException {
		Files.walk(Paths.get(getDataDirFile().toURI()), FileVisitOption.FOLLOW_LINKS)
				.sorted(Comparator.reverseOrder())
				.map(Path::toFile)
				/*Data directory must survive*/
				.filter(f -> !f.equals(getDataDirFile()))
				.forEach(File::delete);
	}

	/**
	 * Appends to pg_sync_failure.log. The file's existence is itself the failed-sync state read by
	 * start(), getFlockStatus and getRole.
	 */
	private void logSyncFailure(String message) {
		try {
			LOG.error("PgFlock :: Failed to complete a sync:\n{}", message);
			FileUtils.writeStringToFile(getSyncFailureLogFile(), message, true);
		} catch (IOException e) {
			throw new RuntimeException("Error logging sync failure", e);
		}
	}

	/**
	 * Appends to pg_sync.log, with a leading newline separating entries.
	 */
	private void logSyncInfo(String message) {
		try {
			LOG.info("PgFlock :: Sync complete\n{}", message);
			FileUtils.writeStringToFile(getSyncInfoLogFile(), "\n" + message, true);
		} catch (IOException e) {
			throw new RuntimeException("Error logging sync info", e);
		}
	}

	/**
	 * Called at the start of each join so that a previous failed sync no longer blocks start().
	 */
	private void clearSyncLogFiles() {
		getSyncFailureLogFile().delete();
		getSyncInfoLogFile().delete();
	}

	private File getSyncFailureLogFile() {
		return new File(getConfig().getDataDir(), "pg_sync_failure.log");
	}

	private File getSyncInfoLogFile() {
		return new File(getConfig().getDataDir(), "pg_sync.log");
	}

	private File getDataDirFile() {
		return new File(getConfig().getDataDir());
	}

	/**
	 * Checks run in priority order, and the first match wins. A missing or empty data directory
	 * gives PENDING_INIT before anything else. Example with a 30 s startup timeout and a stopped
	 * server: startTime 10 s ago gives STARTING, 40 s ago gives START_FAILED, and zero gives
	 * OFFLINE.
	 */
	private PgFlockClusterStatus getFlockStatus(boolean running) {
		if (ArrayUtils.isEmpty(getDataDirFile().listFiles())) { return PgFlockClusterStatus.PENDING_INIT; }
		if (getSyncFailureLogFile().exists()) { return PgFlockClusterStatus.SYNC_FAILED; }
		if (isBeingAdopted()) { return PgFlockClusterStatus.SYNCING; }
		if (running) { return PgFlockClusterStatus.ONLINE; }
		if (isPastExpectedStartTime()) { return PgFlockClusterStatus.START_FAILED; }
		if (startTime > 0) { return PgFlockClusterStatus.STARTING; }

		return PgFlockClusterStatus.OFFLINE;
	}

	/**
	 * The configured startup timeout is in seconds and is converted to millis before comparing.
	 */
	private boolean isPastExpectedStartTime() {
		return startTime > 0 && System.currentTimeMillis() > (startTime + TimeUnit.SECONDS.toMillis(config.getStartupTimeout()));
	}

	/**
	 * Any node that is syncing, has recovery.conf, or has a failed sync counts as a standby; every
	 * other node, including an uninitialised one, reports LEADER.
	 */
	protected PgFlockClusterRole getRole() {
		File recoveryFile = new File(getConfig().getDataDir(), "recovery.conf");

		if (isBeingAdopted() || recoveryFile.exists() || getSyncFailureLogFile().exists()) {
			return PgFlockClusterRole.HOT_STANDBY;
		}

		return PgFlockClusterRole.LEADER;
	}

	/**
	 * While syncing, the message shows the task's description and progress instead of pg_ctl
	 * output.
	 */
	private String getStatusMessage(String pgCtlStatus) {
		if (isBeingAdopted()) {
			return String.format("%s: %s", adoptiveSyncTask.getDescription(), adoptiveSyncTask.getStatusMessage());
		}

		return pgCtlStatus;
	}

	/**
	 * Returns pg_ctl's trimmed stdout. When that is empty and the exit code is zero, it
	 * substitutes a text containing "PID", so parseRunning sees a running server and parsePid
	 * yields -1. Launch or interrupt errors return a text without "PID", which reads as not
	 * running.
	 */
	private String getServerStatusFromPgCtl() {
		try {
			Process process = runPgCommand("pg_ctl", "status");
			process.waitFor();
			String out = IOUtils.toString(process.getInputStream(), "UTF8").trim();

			if (out.length() != 0 || process.exitValue() != 0) {
				return out;
			}

			return "Running PID: unknown";
		} catch (IOException | InterruptedException e) {
			return "Error reading server status";
		}
	}

	/**
	 * Running is decided solely by the substring "PID", which pg_ctl prints only for a live
	 * server; LC_MESSAGES=C keeps that text in English.
	 */
	private static boolean parseRunning(String pgCtlStatus) {
		return pgCtlStatus != null && pgCtlStatus.contains("PID");
	}

	/**
	 * Example: "pg_ctl: server is running (PID: 4242)" yields 4242; text without "(PID: digits)"
	 * yields -1.
	 */
	private static int parsePid(String pgCtlStatus) {
		Matcher m = Pattern.compile(".*\\(PID: (\\d+)\\)").matcher(pgCtlStatus);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/**
	 * Every listed key is removed and re-appended with the current values. Because the values come
	 * from getConfig(), updateLocalConfig must run first to pick up flock changes. With no
	 * synchronous standbys, synchronous_standby_names is written as an empty string.
	 */
	protected void updateConfigFile(PgFlockConfig flock) throws IOException {
		File configFile = new File(getConfig().getDataDir(), "postgresql.conf");
		updateKvPs(configFile,
				new PgConfigProperty("listen_addresses", getListenIps()),
				new PgConfigProperty("port", getConfig().getPort()),
				new PgConfigProperty("logging_collector", getConfig().isLoggingEnabled()),
				new PgConfigProperty("log_min_messages", "panic"),
				new PgConfigProperty("idle_in_transaction_session_timeout", PgClusterConstants.IDLE_IN_TRANSACTION_SESSION_TIMEOUT),

				new PgConfigProperty("wal_level", "hot_standby"),
				new PgConfigProperty("wal_keep_segments", PgClusterConstants.WAL_KEEP_SEGMENTS_DEFAULT),
				new PgConfigProperty("max_wal_senders", PgClusterConstants.MAX_WAL_SENDERS_DEFAULT),

				new PgConfigProperty("hot_standby", "on"),


				new PgConfigProperty("synchronous_standby_names", getSynchronousStandbyNames(flock)),

				new PgConfigProperty("ssl", flock.isSslEnabled() ? "on" : "off"),
				new PgConfigProperty("ssl_key_file", "server.key"),
				new PgConfigProperty("ssl_cert_file", "server.crt"),
				new PgConfigProperty("ssl_ca_file", "root.crt"),
				new PgConfigProperty("max_connections", flock.getMaxConnections())
		);
	}

	/**
	 * The new name is resolved in the source's directory, which is the same directory
	 * writeLinesAndAtomicRename used for the temp file.
	 */
	private static void atomicRename(File source, String fileName) throws IOException {
		/*atomic activate the new version*/
		Files.move(source.toPath(), Paths.get(source.getParent(), fileName), StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Creates a uniquely named flock*.temp file in the target directory.
	 */
	private static File getTemporaryFile(String parent) throws IOException {
		return File.createTempFile("flock", ".temp", new File(parent));
	}

	private String getListenIps() {
		Set<String> ips = new HashSet<>();

		if (getConfig().isBindAllIps()) {
			ips.add("*");
		} else {
			ips.add("127.0.0.1");
			ips.add(getConfig().getIp());
		}

		return StringUtils.join(ips, ",");
	}

	/**
	 * Joins the synchronous standbys' ids with commas; an empty list yields an empty string.
	 */
	public String getSynchronousStandbyNames(PgFlockConfig flock) {
		final List<String> names = flock.getSynchronousStandbys().stream()
				.map(PgClusterConfig::getId)
				.collect(Collectors.toList());

		return StringUtils.join(names, ",");
	}

	protected static void updateKvPs(File confFile, PgConfigProperty... options) throws IOException {
		updateKvPs(confFile, Arrays.asList(options));
	}

	/**
	 * A line is replaced when its text before the first '=', trimmed, equals an option name. For
	 * example, "port = 5432" is dropped and "port = '5433'" is appended. Commented lines such as
	 * "#port = 5432" are kept, because "#port" does not match. A missing file is left alone.
	 */
	private static void updateKvPs(File confFile, List<PgConfigProperty> options) throws IOException {
		if (!confFile.exists()) {
			//NoOP - nothing to update
			return;
		}

		Set<String> optionNames = options.stream().map(PgConfigProperty::getName).collect(Collectors.toSet());

		/*read the config*/
		List<String> lines = FileUtils.readLines(confFile);
		/*Strip out the config entries we are going to replace*/
		lines.removeIf(l -> optionNames.contains(l.split("=")[0].trim()));
		/*dump the new config onto the end*/
		lines.addAll(options.stream().map(o -> String.format("%s = '%s'", o.getName(), o.getValue())).collect(Collectors.toList()));

		writeLinesAndAtomicRename(confFile.getName(), confFile.getParent(), lines);
	}

	/**
	 * Keeps only lines starting with '#', so every existing rule and blank line is dropped,
	 * including a dump ACL line. It then rebuilds: superuser access from localhost to postgres and
	 * flock; replication and postgres access from each standby's and the leader's /32; then the
	 * flock's user ACLs.
	 */
	private void updateHbaFile(final PgFlockConfig flock) throws PgClusterInitException {
		if (!getHbaFile().exists()) {
			/*nothing to process*/
			return;
		}

		List<String> lines = readHbaFile();
		lines.removeIf(l -> !l.startsWith("#"));

		final List<String> dbs = Arrays.asList("postgres", "flock");

		// The host clause becomes hostssl when SSL is enabled, so these rules then match only SSL
		// connections.
		dbs.forEach(db -> lines.add(formatHbaAcl(getHbaHostClause(flock), db, flock.getSuperUser().getUsername(), "127.0.0.1/32")));

		Stream.concat(flock.getStandbys().stream(), Stream.of(flock.getLeader())).forEach(s -> {
			final String ip = String.format("%s/32", s.getIp());
			lines.add(formatHbaAcl(getHbaHostClause(flock), "replication", flock.getReplicationUser().getUsername(), ip));
			lines.add(formatHbaAcl(getHbaHostClause(flock), "postgres", flock.getSuperUser().getUsername(), ip));
		});

		flock.getUserAcl().forEach(u -> lines.add(formatHbaAcl(getHbaHostClause(flock), u.getDatabase(), u.getUser(), u.getAddress())));

		writeHbaFile(lines);
	}

	/**
	 * Path built with '/' between the data directory and the file name.
	 */
	private File getHbaFile() {
		return new File(String.format("%s/%s", getConfig().getDataDir(), "pg_hba.conf"));
	}

	private List<String> readHbaFile() throws PgClusterInitException {
		try {
			return FileUtils.readLines(getHbaFile());
		} catch (IOException e) {
			throw new PgClusterInitException("Unable to write HBA file", e);
		}
	}

	private void writeHbaFile(List<String> lines) throws PgClusterInitException {
		try {
			writeLinesAndAtomicRename("pg_hba.conf", getConfig().getDataDir(), lines);
		} catch (IOException e) {
			throw new PgClusterInitException("Unable to write HBA file", e);
		}
	}

	/**
	 * Pads the columns to fixed widths without truncating; longer values just push later columns
	 * right. Every rule uses md5 password authentication.
	 */
	private String formatHbaAcl(String hostClause, String db, String user, String mask) {
		/*columns: type, database, user, address, method*/
		return String.format("%-10s %-20s %-20s %-20s %-20s", hostClause, db, user, mask, "md5");
	}

	private String getHbaHostClause(PgFlockConfig flock) {
		return flock.isSslEnabled() ? "hostssl" : "host";
	}

	/**
	 * Asks the server to re-read its config files. A non-zero exit throws, with the tool output
	 * included in the message.
	 */
	private String reload() throws PgClusterProcessException {
		try {
			Process process = runPgCommand("pg_ctl", "reload");
			int exitCode = process.waitFor();
			String log = readLogs(process);

			if (exitCode != 0) {
				throw new PgClusterProcessException(String.format("pg_ctl returned a non zero exit code: %d\nLog:\n%s", exitCode, log));
			}

			return log;
		} catch (IOException | InterruptedException e) {
			throw new PgClusterProcessException("Error reloading cluster", e);
		}
	}

	/**
	 * Retries up to MAX_STARTUP_WAIT_TICKS times. psql exit code 2 is treated as a refused
	 * connection: it pauses, retries start() (ignoring its errors), and loops. Any other non-zero
	 * code fails at once. The give-up message reports ticks times sleep millis divided by 1000, so
	 * 20 ticks of 500 ms report 10 seconds.
	 */
	private String createUser(PgCredentials user, String... clauses) throws PgClusterInitException {
		for (int i = 0; i < PgClusterConstants.MAX_STARTUP_WAIT_TICKS; ++i) {
			try {
				Process process = runPgCommand(
						"psql",
						"--port", String.valueOf(getConfig().getPort()),
						"--username", "edgevis",
						"--command", getCreateUserDDL(user, clauses),
						"postgres");

				int exitCode = process.waitFor();
				String log = readLogs(process);

				switch (exitCode) {
				case 0:
					return log;
				case 2: //connection refused, server not started
					sleep(PgClusterConstants.MAX_STARTUP_WAIT_SLEEP); //brief pause
					try {
						start();
					} catch (PgClusterProcessException e) { /*NoOP*/ }
					break;
				default:
					throw new PgClusterInitException(String.format("Failed to create super user: %d\nLog:\n%s", exitCode, log));
				}
			} catch (IOException | InterruptedException e) {
				throw new PgClusterInitException("Error adding super user", e);
			}
		}

		throw new PgClusterInitException(
				String.format("Clusters failed to start in %d seconds, giving up",
						PgClusterConstants.MAX_STARTUP_WAIT_TICKS * PgClusterConstants.MAX_STARTUP_WAIT_SLEEP / 1000));
	}

	/**
	 * Example: user ab"c with password x'y gives CREATE ROLE "ab""c" PASSWORD 'x''y' followed by
	 * the clauses joined with spaces.
	 */
	private String getCreateUserDDL(PgCredentials role, String... clauses) {
		// CREATE ROLE "<name>" PASSWORD '<password>' <clauses>
		return String.format("CREATE ROLE %s PASSWORD '%s' %s", quoteIdentifier(role.getUsername()), StringUtils.replace(role.getPassword(), "'", "''"), StringUtils.join(clauses, " "));
	}

	/**
	 * Doubles embedded double quotes, so any name is kept as one quoted identifier.
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + StringUtils.replace(identifier, "\"", "\"\"") + "\"";
	}

	/**
	 * Does nothing where the default filesystem lacks POSIX attributes. Key permissions change
	 * only if server.key exists.
	 */
	private void fixPermissions(PgFlockConfig flock) throws IOException {
		if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
			/*600 on key, 700 on data directory*/
			setPerms(getDataDirFile(), PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);
			if (new File(getConfig().getDataDir(), "server.key").exists()) {
				setPerms(new File(getConfig().getDataDir(), "server.key"), PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
			}
		}
	}

	/**
	 * Replaces the whole permission set, so every group and other bit is cleared.
	 */
	private void setPerms(File file, PosixFilePermission... perms) throws IOException {
		Files.setPosixFilePermissions(Paths.get(file.toURI()), new TreeSet<>(Arrays.asList(perms)));
	}

	/**
	 * Matches on id, searching the leader first, so a node listed as both leader and standby takes
	 * the leader entry. Throws if no entry matches.
	 */
	private void updateLocalConfig(PgFlockConfig flockConfig) throws PgClusterInitException {
		config = Stream.concat(Stream.of(flockConfig.getLeader()), flockConfig.getStandbys().stream())
				.filter(c -> c.getId().equals(getConfig().getId()))
				.findFirst()
				.orElseThrow(() -> new PgClusterInitException("Can't find my config details in Flock config"));
	}

	/**
	 * An interrupt only ends the pause early, so createUser's retry loop carries on.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) { /*nothing*/ }
	}

	/**
	 * File.renameTo returns false and changes nothing when recovery.conf is absent.
	 * writeRecoveryFile deletes recovery.done again later.
	 */
	protected void recoveryDoneFile() {
		File recoveryConf = new File(getConfig().getDataDir() + "/recovery.conf");
		File recoveryDone = new File(getConfig().getDataDir() + "/recovery.done");
		recoveryConf.renameTo(recoveryDone);
	}

	private void setBackupAclEnabled(String username, boolean enabled) throws PgClusterInitException, PgClusterProcessException {
		List<String> acls = readHbaFile();
		acls.removeIf(l -> l.endsWith(" ##PG DUMP ACL##"));

		if (enabled) {
			acls.add(formatHbaAcl("host", "all", username, "127.0.0.1/32") + " ##PG DUMP ACL##");
		}

		writeHbaFile(acls);
		reload();
		// pg_ctl reload only signals the server; give it time to read the new HBA entry before the
		// dump or restore connects with it.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Archive layout: root.crt, server.crt, server.key, pg_hba.conf, then data, with the dump
	 * streamed straight into the last entry. Zip64 is forced because the data entry's size is
	 * unknown when it starts. The caller's stream is neither closed nor, on failure, completed.
	 */
	private void performPgDump(PgCredentials credentials, OutputStream output) throws IOException, PgClusterProcessException {
		Process process = runPgCommand(credentials, "pg_dumpall",
				"--host", "127.0.0.1",
				"--port", String.valueOf(getConfig().getPort()),
				"--username", credentials.getUsername(),
				"--clean");

		try {
			// The watchdog's callback logs the timeout and force-kills pg_dumpall, which ends the
			// copy below.
			PgWatchdog dumpWatchdog = new SimplePgWatchdog<>(Thread.currentThread(), w -> {
				LOG.error("PgFlock :: Timeout while performing pg_dump");
				process.destroyForcibly();
			});

			// Every write, including the key and HBA entries, resets the watchdog before passing
			// the bytes to the caller's stream.
			OutputStream watchedOutput = new OutputStream() {
				@Override public void write(int b) throws IOException { dumpWatchdog.reset(); output.write(b); }
				@Override public void write(byte[] b, int off, int len) throws IOException { dumpWatchdog.reset(); output.write(b, off, len); }
			};

			ZipArchiveOutputStream zipOutput = new ZipArchiveOutputStream(watchedOutput);
			zipOutput.setUseZip64(Zip64Mode.Always);

			addKeysToArchive(readKeys(), zipOutput);
			addHbaFileToArchive(zipOutput);

			zipOutput.putArchiveEntry(new ZipArchiveEntry("data"));
			IOUtils.copyLarge(process.getInputStream(), zipOutput);
			dumpWatchdog.cancel();

			// An expired watchdog counts as failure even when the killed process's exit status
			// does not show one.
			if (process.waitFor() != 0 || dumpWatchdog.isExpired()) {
				throw new PgClusterProcessException("Native dump failed\n" + readLogs(process));
			}

			zipOutput.closeArchiveEntry();
			zipOutput.finish();
		} catch (InterruptedException e) {
			throw new PgClusterProcessException("Native dump failed\n" + readLogs(process), e);
		}
	}

	/**
	 * Expects the archive to be positioned just after the three key entries. It overwrites
	 * pg_hba.conf with the archived copy, then requires the next entry to be named data.
	 */
	private String performPgRestore(PgCredentials credentials, ZipArchiveInputStream input) throws IOException, PgClusterProcessException, PgClusterInitException {
		restoreHbaFileFromArchive(input);
		ArchiveEntry dataEntry = input.getNextEntry();

		if (!"data".equals(dataEntry.getName())) {
			throw new PgClusterInitException("Did not find backup data in the archive");
		}

		Process process = runPgCommand(credentials, "psql",
				"--host", "127.0.0.1",
				"--port", String.valueOf(getConfig().getPort()),
				"--username", credentials.getUsername(),
				"postgres");

		// Both readers wrap stdout and stderr before the dump is piped in; their collected data
		// forms the returned log.
		ThreadedInputStreamReader stdOut = new ThreadedInputStreamReader(process.getInputStream());
		ThreadedInputStreamReader stdErr = new ThreadedInputStreamReader(process.getErrorStream());

		OutputStream output = process.getOutputStream();
		IOUtils.copyLarge(input, output);
		// Closing stdin ends psql's input so that it can finish and exit.
		output.close();

		try {
			if (process.waitFor() != 0) {
				throw new PgClusterProcessException("Native restore failed\n" + readLogs(stdOut, stdErr));
			}

			return readLogs(stdOut, stdErr);
		} catch (InterruptedException e) {
			throw new PgClusterProcessException("Native restore failed\n" + readLogs(process));
		}
	}

	/**
	 * This order must match readKeysFromArchive, which rejects entries out of sequence.
	 */
	private void addKeysToArchive(PgSSLKeyPair existingKeys, ZipArchiveOutputStream archive) throws IOException {
		addKeyToArchive(existingKeys.getCaCertifcate(), "root.crt", archive);
		addKeyToArchive(existingKeys.getCertificate(), "server.crt", archive);
		addKeyToArchive(existingKeys.getPrivateKey(), "server.key", archive);
	}

	private void addKeyToArchive(String key, String type, ZipArchiveOutputStream output) throws IOException {
		output.putArchiveEntry(new ZipArchiveEntry(type));
		IOUtils.copy(new StringReader(key), output);
		output.closeArchiveEntry();
	}

	private PgSSLKeyPair readKeysFromArchive(ZipArchiveInputStream archive) throws IOException, PgClusterInitException {
		PgSSLKeyPair keys = new PgSSLKeyPair();
		keys.setCaCertifcate(readKeyFromArchive(archive, "root.crt"));
		keys.setCertificate(readKeyFromArchive(archive, "server.crt"));
		keys.setPrivateKey(readKeyFromArchive(archive, "server.key"));
		return keys;
	}

	/**
	 * Reads exactly the next entry; a missing or differently named entry throws, naming both the
	 * expected and the actual entry.
	 */
	private String readKeyFromArchive(ZipArchiveInputStream archive, String expectedKey) throws IOException, PgClusterInitException {
		ArchiveEntry entry = archive.getNextEntry();

		if (entry != null && expectedKey.equals(entry.getName())) {
			StringWriter data = new StringWriter();
			IOUtils.copy(archive, data);
			return data.toString();
		}

		throw new PgClusterInitException(String.format("Unexpected key, wanted '%s' got '%s'", expectedKey, entry != null ? entry.getName() : "null"));
	}

	/**
	 * Copies the live file, which at dump time still contains the temporary dump ACL line.
	 */
	private void addHbaFileToArchive(ZipArchiveOutputStream output) throws IOException {
		output.putArchiveEntry(new ZipArchiveEntry("pg_hba.conf"));

		try (InputStream input = new FileInputStream(getHbaFile())) {
			IOUtils.copy(input, output);
		}

		output.closeArchiveEntry();
	}

	/**
	 * Replaces the data directory's pg_hba.conf with the archived copy. A missing or differently
	 * named entry throws.
	 */
	private void restoreHbaFileFromArchive(ZipArchiveInputStream archive) throws PgClusterInitException, IOException {
		ArchiveEntry entry = archive.getNextEntry();

		if (entry != null && "pg_hba.conf".equals(entry.getName())) {
			try (OutputStream output = new FileOutputStream(getHbaFile())) {
				IOUtils.copy(archive, output);
			}

			return;
		}

		throw new PgClusterInitException(String.format("Unexpected key, wanted '%s' got '%s'", "pg_hba.conf", entry != null ? entry.getName() : "null"));
	}

	/**
	 * No credentials means no PGPASSWORD is set for the tool.
	 */
	protected Process runPgCommand(String... command) throws IOException {
		return runPgCommand(null, command);
	}

	protected Process runPgCommand(PgCredentials credentials, String... command) throws IOException {
		return getProcessBuilder(credentials, qualifyCommand(command)).start();
	}

	/**
	 * PGDATA makes every tool target the configured data directory without a -D argument.
	 * LC_MESSAGES=C keeps output in English for the "PID" parsing. PGPASSWORD supplies the
	 * password to tools that connect to a server.
	 */
	protected ProcessBuilder getProcessBuilder(PgCredentials credentials, String[] command) {
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.environment().put("PGDATA", getConfig().getDataDir());
		processBuilder.environment().put("LC_MESSAGES", "C");

		if (credentials != null) {
			processBuilder.environment().put("PGPASSWORD", credentials.getPassword());
		}

		return processBuilder;
	}
}
