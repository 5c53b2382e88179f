/*
 * Adapts the shared cluster code to Linux by overriding its command, config-file, recovery-file
 * and role hooks. Each tool command is renamed for the server's major version, given an absolute
 * path under the bin directory, wrapped in runuser when the JVM is root and pointed at the /tmp
 * socket. The major version is probed once, and that one value then steers the renames, the
 * wal_keep_size rewrite and the standby.signal handling.
 */
package com.fennoza.postgres.service.impl;

import com.codahale.metrics.MetricRegistry;
import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgConfigProperty;
import com.fennoza.postgres.bean.cluster.PgCredentials;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.constants.cluster.PgClusterConstants;
import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.service.PgCluster;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * The cluster on a Linux host. The code around it was written for the bundled PostgreSQL 9.6;
 * this class lets it drive a newer server installed by the host (pg_sql_bin_dir pointing at e.g.
 * /usr/lib/postgresql/15):
 * <ul>
 * <li>PostgreSQL refuses to run as root, so when the JVM is root every tool runs as the
 * "postgres" account through runuser, and the data directory is handed to that account first.</li>
 * <li>10+: pg_resetxlog is pg_resetwal and pg_basebackup's --xlog-method is --wal-method.</li>
 * <li>12+: recovery.conf is gone; a standby is marked by standby.signal and its primary_conninfo
 * lives in postgresql.auto.conf.</li>
 * <li>13+: wal_keep_segments is replaced by wal_keep_size.</li>
 * </ul>
 * The Unix socket goes to /tmp, which any account may use, and PGHOST points the tools at it.
 */
public class LinuxPgCluster extends AbstractPgCluster implements PgCluster {

    private static final String RUN_AS_USER = "postgres";
    private static final String SOCKET_DIRECTORY = "/tmp";
    private static final String STANDBY_SIGNAL_FILE = "standby.signal";
    private static final String AUTO_CONFIG_FILE = "postgresql.auto.conf";
    /**
     * PostgreSQL's default WAL segment size, used to turn the segment count into megabytes.
     */
    private static final int WAL_SEGMENT_MB = 16;

    /**
     * Negative until first read; afterwards it is at least the fallback 9, so pg_ctl --version
     * runs at most once.
     */
    private int majorVersion = -1;

    public LinuxPgCluster(PgClusterConfig config, MetricRegistry metricRegistry) {
        super(config, metricRegistry);
    }

    @Override
    protected Process runPgCommand(PgCredentials credentials, String... command) throws IOException {
        // translate runs first because it matches bare tool names such as pg_resetxlog, which
        // qualifyCommand turns into absolute paths.
        String[] cmd = qualifyCommand(translate(command));
        if (isRoot()) {
            // Unless isStatusQuery matches, each root run first chowns the whole data directory,
            // so files the JVM just wrote belong to the server account.
            if (!isStatusQuery(command)) {
                handDataDirToRunAsUser();
            }
            cmd = ArrayUtils.addAll(new String[] {"runuser", "-u", RUN_AS_USER, "--"}, cmd);
        }

        ProcessBuilder processBuilder = getProcessBuilder(credentials, cmd);
        // Set after getProcessBuilder, so it replaces any PGHOST already set and every tool uses
        // the socket directory the server is configured with.
        processBuilder.environment().put("PGHOST", SOCKET_DIRECTORY);
        return processBuilder.start();
    }

    @Override
    protected void updateConfigFile(PgFlockConfig flock) throws IOException {
        super.updateConfigFile(flock);

        File configFile = new File(getConfig().getDataDir(), PgClusterConstants.CLUSTER_CONFIG_FILE);
        // Without a config file in the data directory there is nothing to patch yet.
        if (!configFile.exists()) {
            return;
        }

        List<PgConfigProperty> options = new ArrayList<>();
        options.add(new PgConfigProperty("unix_socket_directories", SOCKET_DIRECTORY));
        if (getMajorVersion() >= 13) {
            List<String> lines = FileUtils.readLines(configFile, "UTF8");
            // A line counts when the text before its first = is exactly the name, so commented-out
            // lines stay; the file is rewritten before updateKvPs adds wal_keep_size.
            lines.removeIf(l -> "wal_keep_segments".equals(l.split("=")[0].trim()));
            writeLinesAndAtomicRename(configFile.getName(), configFile.getParent(), lines);
            // The segment count times 16, so for example 64 segments would give 1024MB.
            options.add(new PgConfigProperty("wal_keep_size", PgClusterConstants.WAL_KEEP_SEGMENTS_DEFAULT * WAL_SEGMENT_MB + "MB"));
        }
        // Set on every version, so the server's socket lands where PGHOST points.
        updateKvPs(configFile, options.toArray(new PgConfigProperty[0]));
    }

    /**
     * On 12+ the recovery.conf written by the base class is turned into standby.signal, with its
     * settings (less standby_mode) moved to postgresql.auto.conf.
     */
    @Override
    public void writeRecoveryFile(PgFlockConfig flock) throws PgClusterProcessException {
        super.writeRecoveryFile(flock);

        if (getMajorVersion() < 12) {
            return;
        }

        File dataDir = new File(getConfig().getDataDir());
        File recoveryFile = new File(dataDir, PgClusterConstants.RECOVERY_CONFIG_FILE);
        try {
            List<String> settings = FileUtils.readLines(recoveryFile, "UTF8");
            // 12+ has no standby_mode setting; standby.signal takes its place.
            settings.removeIf(l -> "standby_mode".equals(l.split("=")[0].trim()));

            File autoConfig = new File(dataDir, AUTO_CONFIG_FILE);
            List<String> lines = autoConfig.exists() ? FileUtils.readLines(autoConfig, "UTF8") : new ArrayList<>();
            // Earlier primary_conninfo lines are cleared so repeated calls keep only one; other
            // keys from the recovery file are appended as they are.
            lines.removeIf(l -> "primary_conninfo".equals(l.split("=")[0].trim()));
            lines.addAll(settings);
            // Order matters: the settings are in place before standby.signal appears, and
            // recovery.conf goes last because 12+ servers refuse to start while it exists. A
            // failure part way leaves recovery.conf for a later attempt.
            writeLinesAndAtomicRename(AUTO_CONFIG_FILE, dataDir.getPath(), lines);

            FileUtils.touch(new File(dataDir, STANDBY_SIGNAL_FILE));
            FileUtils.forceDelete(recoveryFile);
        } catch (IOException e) {
            throw new PgClusterProcessException("Failed to write standby configuration", e);
        }
    }

    @Override
    protected PgFlockClusterRole getRole() {
        // Checked before the base class, since a 12+ standby keeps no recovery.conf.
        if (new File(getConfig().getDataDir(), STANDBY_SIGNAL_FILE).exists()) {
            return PgFlockClusterRole.HOT_STANDBY;
        }
        return super.getRole();
    }

    @Override
    protected void recoveryDoneFile() {
        super.recoveryDoneFile();
        // Renaming standby.signal ends standby mode on 12+; with no such file, as below 12,
        // renameTo returns false and nothing happens.
        new File(getConfig().getDataDir(), STANDBY_SIGNAL_FILE)
                .renameTo(new File(getConfig().getDataDir(), PgClusterConstants.RECOVERY_DONE_CONFIG_FILE));
    }

    /** pg_sql_bin_dir may also name the host's bin directory itself, e.g. /usr/lib/postgresql/15/bin. */
    @Override
    protected String[] qualifyCommand(String[] cmd) {
        // Overwrites cmd[0] of the given array and returns that same array; for example, pg_ctl
        // under /usr/lib/postgresql/15 becomes /usr/lib/postgresql/15/bin/pg_ctl.
        cmd[0] = new File(binDir(getConfig().getHomeDir()), cmd[0]).getAbsolutePath();
        return cmd;
    }

    /** Whether the host already holds the PostgreSQL binaries under this pg_sql_bin_dir. */
    public static boolean isInstalled(String homeDir) {
        return new File(binDir(homeDir), "pg_ctl").canExecute();
    }

    private static File binDir(String homeDir) {
        return new File(homeDir, "pg_ctl").isFile() ? new File(homeDir) : new File(homeDir, "bin");
    }

    private String[] translate(String[] command) {
        if (getMajorVersion() < 10) {
            return command;
        }

        // Copied, so the caller's array keeps the old names; below 10 the caller's own array is
        // returned.
        String[] cmd = command.clone();
        for (int i = 0; i < cmd.length; i++) {
            // Only the tool name in position 0 is renamed, while --xlog-method is replaced
            // wherever it stands as a whole argument.
            if (i == 0 && "pg_resetxlog".equals(cmd[i])) {
                cmd[i] = "pg_resetwal";
            } else if ("--xlog-method".equals(cmd[i])) {
                cmd[i] = "--wal-method";
            }
        }
        return cmd;
    }

    /**
     * Read once from "pg_ctl --version", e.g. "pg_ctl (PostgreSQL) 15.18" gives 15 and "9.6.5"
     * gives 9. Unreadable output counts as the 9.6 the code was written for.
     */
    private synchronized int getMajorVersion() {
        if (majorVersion < 0) {
            // Set before probing, so a failed or unreadable probe leaves 9 and is never retried.
            majorVersion = 9;
            try {
                Process process = new ProcessBuilder(qualifyCommand(new String[] {"pg_ctl", "--version"})).start();
                String out = IOUtils.toString(process.getInputStream(), "UTF8");
                process.waitFor();
                // Takes the digits after (PostgreSQL), which are the major number in both 9.6.5
                // and 15.18 style output.
                Matcher m = Pattern.compile("\\(PostgreSQL\\)\\s+(\\d+)").matcher(out);
                if (m.find()) {
                    majorVersion = Integer.parseInt(m.group(1));
                }
            } catch (IOException | InterruptedException e) {
                // keep the 9.6 behaviour
            }
        }
        return majorVersion;
    }

    private static boolean isStatusQuery(String[] command) {
        return command.length > 1 && "pg_ctl".equals(command[0]) && "status".equals(command[1]);
    }

    private static boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    /**
     * Files the JVM wrote (configuration, keys, HBA) belong to root; the server needs them as its
     * own. The data directory is created first because its parent may not be writable by the
     * server account.
     */
    private void handDataDirToRunAsUser() throws IOException {
        File dataDir = new File(getConfig().getDataDir());
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            throw new IOException("Unable to create data directory " + dataDir);
        }

        try {
            // The trailing colon in postgres: makes chown also set the group to that account's
            // login group.
            Process chown = new ProcessBuilder(Arrays.asList("chown", "-R", RUN_AS_USER + ":", dataDir.getAbsolutePath()))
                    .redirectErrorStream(true).start();
            // The output is read before waitFor, with stderr merged in, so a full pipe cannot
            // stall chown and its error text reaches the exception.
            String out = IOUtils.toString(chown.getInputStream(), "UTF8");
            if (chown.waitFor() != 0) {
                throw new IOException("Unable to hand " + dataDir + " to " + RUN_AS_USER + ": " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while handing over " + dataDir, e);
        }
    }
}
