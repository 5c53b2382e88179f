/*
 * Makes a real backup on a licensed server in this JVM. It then builds a fresh Derby server
 * directory and starts and stops it once so its databases exist. Finally it checks that starting
 * that directory with the backup and its perform_backup marker brings back a domain and the
 * configuration documents. The order matters: the in-JVM server is fully stopped before any
 * ServerDir process starts. The empty counts are taken before the restore, so the later counts can
 * only come from the backup.
 */
package com.fennoza.server.startup;

import com.fennoza.protocol.security.crypto.evbasiccrypto.CryptoUtils;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.webservices.LicensedWebServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Restore on start: a licensed server (behind the licence gate) makes a database backup through its
 * backup job; a server directory given that backup and backup/perform_backup restores it when the
 * program starts there. The licensed server is stopped first: both would take the Ignite ports.
 */
public class RestoreFromBackupTest {

    @Test
    public void startWithTheRestoreFlagBringsTheBackedUpDataBack() throws Throwable {
        // A one-element array, because the anonymous Statement can change an effectively final
        // local only through its contents.
        byte[][] backup = new byte[1][];
        // apply wraps the statement in the rule and evaluate runs it: the server starts, the body
        // runs, and the server stops before the next step begins.
        new LicensedWebServer().apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                LicensedWebServer.admin("POST", "/rest/domains", new JSONObject().put("name", "restored"), 201);
                LicensedWebServer.admin("POST", "/rest/server/database", new JSONObject().put("backup_name", "b1"), 201);
                // The backup file is read from this JVM's working directory, not from any
                // ServerDir.
                backup[0] = Files.readAllBytes(Paths.get("backup", "b1.dbackup"));
            }
        }, Description.EMPTY).evaluate();

        try (ServerDir s = new ServerDir()) {
            s.write("deploy.ini", "server_name=node1\nlocal_address=127.0.0.1\nremote_address=127.0.0.1\ndb_choice=DERBY\n");
            assertEquals(0, s.run("-headlessconfig"));
            assertEquals(0, s.run("-init"));
            // The server as it ran before: its keys (as CryptoUtils makes them) in config.ini are put into its database
            // when it starts. Ignite needs them on the restore path.
            for (Map.Entry<EVKeyName, String> key : CryptoUtils.generateEncodedRSAKeyPairV4().entrySet())
                s.config(key.getKey().toString(), key.getValue());
            Process server = s.start();
            // Used only to wait until the server answers; the response itself is ignored.
            s.call("/rest/server/ping", null);
            assertEquals(0, s.run("-shutdown"));
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            // Baselines before the restore: neither the domain nor any configuration document
            // exists yet.
            assertEquals(0, count(s.dir, "EVDATA", RESTORED));
            assertEquals(0, count(s.dir, "CONFIGDB", DOCUMENTS));
            Files.createDirectories(s.dir.resolve("backup"));
            Files.write(s.dir.resolve("backup/b1.dbackup"), backup[0]);
            // The marker names the backup file to restore.
            s.write("backup/perform_backup", "b1.dbackup\n");
            // A plain start with no switches, expected to restore the backup, remove the marker
            // and exit with 0.
            assertEquals(0, s.run());
            assertFalse(s.exists("backup/perform_backup"));
            assertEquals(1, count(s.dir, "EVDATA", RESTORED));
            assertTrue(count(s.dir, "CONFIGDB", DOCUMENTS) > 0);   // the /configdb documents came with it
        }
    }

    private static final String RESTORED = "select count(*) from RBAC.PRINCIPAL where NAME = 'restored'";
    private static final String DOCUMENTS = "select count(*) from CONFIG.DOCUMENT";

    /** Rows a count query finds in one of the directory's databases. */
    private static int count(Path dir, String database, String query) throws SQLException {
        String db = "jdbc:derby:" + dir.resolve(database);
        try (Connection c = DriverManager.getConnection(db);
             ResultSet rs = c.createStatement().executeQuery(query)) {
            // A count query always yields one row, so the result of next is not checked.
            rs.next();
            return rs.getInt(1);
        } finally {
            try {
                // The database is shut down even when the query fails, so its files are released
                // before the server starts again or the directory is deleted.
                DriverManager.getConnection(db + ";shutdown=true");
            } catch (SQLException shutDown) {
                // Derby reports a database shut down as an exception
            }
        }
    }
}
