/*
 * Has the cluster stream each dump into a .part file named after the current time, renames it to
 * its .zip name on success, and then deletes the oldest completed backups beyond keep. restore
 * resolves a path and hands that file's stream back to the cluster.
 */
package com.fennoza.postgres.service.impl;

import com.fennoza.postgres.bean.cluster.PgCredentials;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgClusterInitException;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterBackupManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes native cluster backups as time stamped zip files into one directory and keeps only the
 * newest few.
 */
public class FileSystemBackupManager implements PgClusterBackupManager {
    private static final Logger LOG = LoggerFactory.getLogger(FileSystemBackupManager.class);
    private static final String PREFIX = "pg-backup-";
    private static final String SUFFIX = ".zip";

    private final File directory;
    /**
     * Number of completed backups kept; .part files never count, because the listing matches only
     * names ending in .zip.
     */
    private final int keep;

    public FileSystemBackupManager(File directory, int keep) {
        this.directory = directory;
        this.keep = keep;
    }

    /**
     * The dump goes to a ".part" file first, so a failed backup never counts towards the kept
     * ones.
     */
    @Override
    public synchronized void backup(PgCluster cluster, PgCredentials credentials) throws PgClusterProcessException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new PgClusterProcessException("Unable to create backup directory " + directory.getAbsolutePath());
        }

        // The fixed-width yyyyMMdd-HHmmss-SSS fields make name order match time order, which
        // removeOldBackups relies on.
        String name = PREFIX + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + SUFFIX;
        File target = new File(directory, name);
        File partial = new File(directory, name + ".part");

        // The stream is closed before the rename, so the renamed file is complete.
        try (OutputStream out = new FileOutputStream(partial)) {
            cluster.backup(credentials, out);
        } catch (IOException e) {
            partial.delete();
            throw new PgClusterProcessException("Unable to write backup file " + partial.getAbsolutePath(), e);
        } catch (RuntimeException e) {
            partial.delete();
            throw e;
        }

        if (!partial.renameTo(target)) {
            partial.delete();
            throw new PgClusterProcessException("Unable to store backup file " + target.getAbsolutePath());
        }
        LOG.info("PgFlock :: Native backup written to {}", target.getAbsolutePath());

        // Runs after the rename, so the new backup counts among those kept.
        removeOldBackups();
    }

    /**
     * The path may name the file directly or relative to the backup directory.
     */
    @Override
    public String restore(PgCluster cluster, PgFlockConfig flock, String path) throws PgClusterInitException, PgClusterProcessException {
        // A path that names a file as given wins; anything else, such as a bare backup name,
        // resolves under the backup directory.
        File source = new File(path);
        if (!source.isFile()) {
            source = new File(directory, path);
        }

        try (InputStream in = new FileInputStream(source)) {
            return cluster.restore(flock, in);
        } catch (IOException e) {
            throw new PgClusterProcessException("Unable to read backup file " + source.getAbsolutePath(), e);
        }
    }

    private void removeOldBackups() {
        File[] backups = directory.listFiles((dir, name) -> name.startsWith(PREFIX) && name.endsWith(SUFFIX));
        if (backups == null || backups.length <= keep) {
            return;
        }

        // The time stamp in the name sorts oldest first.
        Arrays.sort(backups);
        // Example: keep 3 with 5 backups deletes indexes 0 and 1, the two oldest.
        for (int i = 0; i < backups.length - keep; i++) {
            LOG.info("PgFlock :: Removing old backup {}", backups[i].getName());
            backups[i].delete();
        }
    }
}
