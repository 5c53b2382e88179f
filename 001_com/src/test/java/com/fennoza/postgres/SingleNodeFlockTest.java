package com.fennoza.postgres;

import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.dao.impl.SimplePgManagementDao;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.server.BootstrapDatabase;
import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.configuration.Configuration;

import com.codahale.metrics.MetricRegistry;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A single node flock on 127.0.0.1 is initialised and started, and a native backup then restore
 * brings back a row written before the backup. Skipped when no PostgreSQL binaries are installed.
 */
public class SingleNodeFlockTest {

    @Test
    public void backupAndRestoreSingleNode() throws Exception {
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        Assume.assumeTrue("no PostgreSQL binaries", versions != null && versions.length > 0
                && new File(versions[0], "bin/initdb").exists());

        Path work = Files.createTempDirectory("pgflock");
        Files.setPosixFilePermissions(work, PosixFilePermissions.fromString("rwxr-xr-x"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String url = "jdbc:postgresql://127.0.0.1:" + port + "/%s?ssl=true&sslfactory=com.fennoza.postgres.factory.PgFlockSSLFactory";
        set("pg_sql_bin_dir", versions[0].getAbsolutePath());
        set("pg_sql_data_dir", work.resolve("pg_data").toString());
        set("pg_sql_port", String.valueOf(port));
        set("pg_flock_start_timeout_seconds", "30");
        set("pg_flock_local_id", UUID.randomUUID().toString().replace("-", ""));
        set("internal_ip", "127.0.0.1");
        set("db_choice", ConfigureDatabase.DB_TYPE_POSTGRES);
        set("pg_flock_ssl", "true");
        set("pg_admin_user", "ev_admin_user");
        set("pg_admin_password", "admin-pw");
        set("pg_rep_user", "ev_rep_user");
        set("pg_rep_pass", "rep-pw");
        for (String[] user : new String[][] {{"basic_ac_db_username", "ev_auth_user"}, {"app_db_username", "ev_data_user"},
                {"cams_database_username", "ev_cams_user"}, {"configdb_database_username", "ev_conf_user"}}) {
            set(user[0], user[1]);
            set(user[0].replace("username", "password"), user[1] + "-pw");
        }
        set("pg_init_url", String.format(url, "postgres"));
        set("pg_flock_management_url", String.format(url, "flock"));
        set("db_snapshots_dir", work.resolve("db_snapshots").toString());
        set("db_snapshots_count", "2");
        PgFlockFactory.setMetricRegistry(new MetricRegistry());

        PgCluster cluster = PgFlockFactory.getLocalCluster();
        PgFlockConfig flock = PgFlockFactory.newFlock();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        try {
            cluster.init(flock, PgFlockFactory.selfSign(keys.getPublic(), keys.getPrivate()));
            assertTrue(cluster.status().isRunning());

            BootstrapDatabase.initPostgresAccounts();
            try (Connection c = admin("flock")) {
                ConfigureDatabase.initPGFlockDb(c);
            }
            try (SimplePgManagementDao dao = new SimplePgManagementDao(String.format(url, "flock"), "ev_admin_user", "admin-pw")) {
                dao.setFlockConfig(flock);
            }
            try (Connection c = admin("evdata")) {
                c.createStatement().execute("CREATE TABLE kept(v VARCHAR(20))");
                c.createStatement().execute("INSERT INTO kept VALUES ('before-backup')");
            }

            BootstrapDatabase.nativePostgresBackup();
            File[] backups = work.resolve("db_snapshots").toFile().listFiles();
            assertEquals(1, backups.length);

            try (Connection c = admin("evdata")) {
                c.createStatement().execute("DELETE FROM kept");
            }
            cluster.stop();
            BootstrapDatabase.nativePostgresRestore(backups[0].getAbsolutePath());

            cluster.start();
            try (Connection c = admin("evdata"); ResultSet r = c.createStatement().executeQuery("SELECT v FROM kept")) {
                assertTrue(r.next());
                assertEquals("before-backup", r.getString(1));
            }
        } finally {
            cluster.stop();
        }
    }

    private static Connection admin(String db) throws Exception {
        return DriverManager.getConnection(String.format(Configuration.getProperty("pg_init_url").replace("/postgres?", "/%s?"), db),
                "ev_admin_user", "admin-pw");
    }

    private static void set(String key, String value) {
        Configuration.setProperty(key, value);
    }
}
