/*
 * Drives a real single-node PostgreSQL flock through the server's own entry points, one test per
 * command-line job, and each test leaves the database in the state the next one needs. The class
 * setup points the shared Configuration at a fresh temporary directory, a free loopback port and
 * the host's PostgreSQL binaries. JUnit's name-ascending order then runs initialisation, migration
 * from throwaway Derby databases, backup and restore, the WAL reset and shutdown in that sequence.
 * The helpers at the end read and write the evdata database as the admin user, so each step can
 * check that the marker row written during migration is still there.
 */
package com.fennoza.postgres;

import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PgFlockNotInitialisedException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;
import com.fennoza.server.BootstrapDatabase;
import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.ConfigureServer;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.webservices.PostgresMigrator;
import com.fennoza.utils.ShutdownFileThread;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.cams.CamsModule;
import com.digitalbarriers.cams.db.CamsStore;
import com.digitalbarriers.cams.db.entity.SystemEvent;
import com.digitalbarriers.configdb.repository.DocumentRepositoryClobImpl;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The PostgreSQL jobs on one node at 127.0.0.1, through the methods their switches call, run in
 * order on one flock: -init (database node), -pg-migrate (which writes the schemas as -init does), -native-db-backup / -native-db-restore, -fixwal and
 * -stopdb. The host's PostgreSQL binaries stand in for the bundled archive; skipped without them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SingleNodeFlockTest {

    /**
     * Identifiers are double-quoted because PostgreSQL folds unquoted names to lower case, and the
     * schema, table and columns are looked up by their upper-case names.
     */
    private static final String SETTING = "SELECT \"SETTING_VALUE\" FROM \"EV_APP\".\"SERVERSETTINGS\" WHERE \"SETTING_KEY\" = ?";
    /**
     * Root of every file the flock writes; it stays null when the assumption in setUp skips the
     * class, and tearDown relies on that to tell that nothing was started.
     */
    private static Path work;

    @BeforeClass
    public static void setUp() throws Exception {
        // listFiles returns null when the directory is missing, so both a missing and an empty
        // directory lead to the skip below; only the first entry listed is ever used.
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        // A failed assumption marks every test in the class as skipped instead of failed, and
        // leaves work unassigned.
        Assume.assumeTrue("no PostgreSQL binaries", versions != null && versions.length > 0
                && new File(versions[0], "bin/initdb").exists());

        work = Files.createTempDirectory("pgflock");
        // A directory made by createTempDirectory starts owner-only on POSIX systems; this mode
        // lets other users read and enter it.
        Files.setPosixFilePermissions(work, PosixFilePermissions.fromString("rwxr-xr-x"));
        // The config file is placed inside the temporary directory before any property is set, so
        // whatever Configuration persists lands there and is deleted with it.
        System.setProperty(Configuration.CONFIG_FILE_PROPERTY, work.resolve("config.ini").toString());
        Properties deploy = new Properties();
        deploy.setProperty("local_address", "127.0.0.1");
        // Binding port 0 asks the system for a free port; the socket is closed at once so
        // PostgreSQL can bind the same number later.
        try (ServerSocket s = new ServerSocket(0)) {
            deploy.setProperty("pg_sql_port", String.valueOf(s.getLocalPort()));
        }
        ConfigureServer.configurePostgresFrom(deploy);
        ConfigureServer.configureReadOnlyUrls();
        // The binaries come from the host install, while data and snapshots both go under work so
        // tearDown removes the whole run.
        Configuration.setProperty("db_choice", ConfigureDatabase.DB_TYPE_POSTGRES);
        Configuration.setProperty("pg_sql_bin_dir", new File(versions[0], "bin").getAbsolutePath());
        Configuration.setProperty("pg_sql_data_dir", work.resolve("pg_data").toString());
        Configuration.setProperty("db_snapshots_dir", work.resolve("db_snapshots").toString());
        PgFlockFactory.setMetricRegistry(new MetricRegistry());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (work != null) {
            // The database is stopped before its files are deleted; then the config-file property
            // and db_choice go back to Derby for other test classes in the same JVM.
            PgFlockFactory.getLocalCluster().stop();
            FileUtils.deleteQuietly(work.toFile());
            System.clearProperty(Configuration.CONFIG_FILE_PROPERTY);
            Configuration.setProperty("db_choice", ConfigureDatabase.DB_TYPE_DERBY);
        }
    }

    /** -init on the database node: the host's binaries are used and the flock is created and started. */
    @Test
    public void a_init() throws Exception {
        BootstrapDatabase.installDatabaseService();
        // Asserting false first shows that initialise itself created the flock rather than finding
        // one left behind.
        assertFalse(BootstrapDatabase.isInitialised());
        BootstrapDatabase.initialise();
        assertTrue(BootstrapDatabase.isInitialised());
        PgFlockConfig flock = null;
        // Polls at most 100 times with 200 ms sleeps, about 20 seconds, for a flock configuration;
        // each attempt opens and closes its own DAO, and only the not-initialised exception is
        // waited out.
        for (int i = 0; i < 100 && flock == null; i++) {
            try (PgManagementDao dao = PgFlockFactory.getFlockManagementDao()) {
                flock = dao.getFlockConfig();
            } catch (PgFlockNotInitialisedException e) {
                Thread.sleep(200); // until the cluster monitor has taken the leader role
            }
        }
        // On a single node the local member must be the one that took the leader role.
        assertEquals(PgFlockFactory.getLocalConfig().getId(), flock.getLeader().getId());
        // the server's cluster monitor would restart the database under the jobs below
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof PgClusterMonitor) {
                ((PgClusterMonitor) t).gracefulShutdown();
            }
        }
        // With the monitors stopped, the cluster is started here so the database runs under the
        // tests' control for the remaining jobs.
        PgFlockFactory.getLocalCluster().start();
    }

    /** -pg-migrate: the schemas are written into the flock and the rows of the Derby databases (CAMS's too) copied. */
    @Test
    public void b_migrate() throws Exception {
        // Three Derby source databases are created on demand under work; the migrator reads its
        // sources from these rbac_converter_source_ keys.
        for (String db : new String[] {"url", "configdb", "camsdb"}) {
            Configuration.setProperty("rbac_converter_source_" + db, "jdbc:derby:" + work.resolve("derby-" + db) + ";create=true");
        }
        // Read before the loop below overwrites configdb_database_username with SA, because the
        // PostgreSQL-side ConfigDb login is needed at the end of the test.
        String confUser = Configuration.getProperty("configdb_database_username"), confPass = Configuration.getProperty("configdb_database_password");
        // the Derby logins, as a Derby server has them
        for (String db : new String[] {"basic_ac_db", "app_db", "configdb_database", "cams_database"}) {
            Configuration.setProperty(db + "_username", "SA");
        }
        // SA with an empty password opens the fresh Derby database, and initAppDB creates the
        // application schema in it.
        try (Connection c = DriverManager.getConnection(Configuration.getProperty("rbac_converter_source_url"), "SA", "")) {
            ConfigureDatabase.initAppDB(c);
            // Auto-commit is switched on so the marker row is committed before the connection
            // closes; every later test checks for this row.
            c.setAutoCommit(true);
            c.createStatement().execute("INSERT INTO EV_APP.SERVERSETTINGS VALUES ('h_marker', 'from-derby')");
        }
        // a CAMS rule, a notification of a system event and a changed CAMS setting
        try (Connection c = DriverManager.getConnection(Configuration.getProperty("rbac_converter_source_camsdb"), "SA", "")) {
            ConfigureDatabase.initCamsDb(c);
        }
        // The same CamsStore API that writes into Derby here is later pointed at PostgreSQL to
        // read back what was migrated.
        CamsStore cams = cams(Configuration.getProperty("rbac_converter_source_camsdb"), "SA", "");
        cams.saveRule("r1", new JSONObject("{id:'r1',name:'Gate',trigger_type:'SystemEvent',config:{}}"), Collections.emptyList());
        SystemEvent event = new SystemEvent();
        event.type = "gate";
        event.params.put("zone", "z1");
        // addEvent's result links the notification to the event, so the migrated notification must
        // keep that link for its events array to hold zone z1.
        cams.addNotification(new JSONObject("{rule:'r1',subject:'gate opened',to_list:['admin']}"), cams.addEvent(event), "gate-cam");
        cams.putSettings(Collections.singletonMap("EVENTS_DB_DAYS_RECORD", "7"));
        // Copies every configured source database into the flock.
        PostgresMigrator.migrateDbs();
        // setting queries evdata on PostgreSQL, so the value can only come from the migrated row.
        assertEquals("from-derby", setting("h_marker"));
        cams = cams(Configuration.getProperty("cams_database_url"), Configuration.getProperty("pg_admin_user"), Configuration.getProperty("pg_admin_password"));
        JSONObject notification = cams.notifications("admin", null).get(0);
        // The four values are joined into one string so a failure shows all of them at once: rule
        // name Gate, subject gate opened, zone z1 and the days setting 7.
        assertEquals("Gate gate opened z1 7", cams.loadRules().get(0).getString("name") + " " + notification.getString("subject") + " "
                + notification.getJSONArray("events").getJSONObject(0).getJSONObject("params").getString("zone") + " " + cams.settings().get("EVENTS_DB_DAYS_RECORD"));
        // ConfigDb's own login may use the CONFIG schema the admin user made
        try (Connection c = DriverManager.getConnection(Configuration.getProperty("configdb_database_url"), confUser, confPass)) {
            // Saving and then listing one document shows that the ConfigDb login can write and
            // read there, not just connect.
            new DocumentRepositoryClobImpl(c, new MetricRegistry()).save("policy_config", "p1", null, null, "{}", null, "admin");
            assertEquals(1, new DocumentRepositoryClobImpl(c, new MetricRegistry()).list("policy_config").size());
        }
    }

    /** -pg-migrate copies a CAMS attachment, whose name and mime type are text. */
    @Test
    public void b_migrateAttachment() throws Exception {
        // Runs after b_migrate because names sort ascending and the shorter name comes first, so
        // the Derby CAMS database and its source URL already exist.
        try (Connection c = DriverManager.getConnection(Configuration.getProperty("rbac_converter_source_camsdb"), "SA", "")) {
            c.createStatement().execute("INSERT INTO CAMS.ATTACHMENT VALUES ('obj-1', 'gate.jpg', 'image/jpeg', 1)");
        }
        // The migration runs a second time, over a flock that already holds b_migrate's rows.
        PostgresMigrator.migrateDbs();
        try (Connection c = DriverManager.getConnection(Configuration.getProperty("cams_database_url"), Configuration.getProperty("pg_admin_user"),
                Configuration.getProperty("pg_admin_password")); ResultSet r = c.createStatement().executeQuery("SELECT name, mime_type FROM cams.attachment")) {
            // Only the first row is read; the attachment inserted above is the only one written.
            assertTrue(r.next());
            assertEquals("gate.jpg image/jpeg", r.getString(1) + " " + r.getString(2));
        }
    }

    /** -native-db-backup, then -native-db-restore of that file, brings back the row. */
    @Test
    public void c_backupRestore() throws Exception {
        BootstrapDatabase.nativePostgresBackup();
        // The snapshot directory starts empty, so exactly one file means the backup wrote one.
        File[] backups = work.resolve("db_snapshots").toFile().listFiles();
        assertEquals(1, backups.length);
        // Deleting the marker gives the restore something to bring back, so reading it at the end
        // shows the restored data is in use.
        update("DELETE FROM \"EV_APP\".\"SERVERSETTINGS\" WHERE \"SETTING_KEY\" = 'h_marker'");

        PgCluster cluster = PgFlockFactory.getLocalCluster();
        // The cluster is stopped around the restore and started again after it.
        cluster.stop();
        BootstrapDatabase.nativePostgresRestore(backups[0].getAbsolutePath());
        cluster.start();
        assertEquals("from-derby", setting("h_marker"));
    }

    /** -fixwal on the leader: the database is stopped, its WAL reset, and it starts with its data. */
    @Test
    public void d_fixWal() throws Exception {
        // Newest segment name before the reset, to compare against afterwards.
        String before = lastWalSegment();
        ConfigureDatabase.fixWALLog();
        PgCluster cluster = PgFlockFactory.getLocalCluster();
        // The WAL reset leaves the database stopped; the test starts it again itself.
        assertFalse(cluster.status().isRunning());
        // The reset must begin a segment whose name sorts after every earlier one.
        assertTrue(lastWalSegment().compareTo(before) > 0);
        cluster.start();
        assertEquals("from-derby", setting("h_marker"));
    }

    /** -stopdb stops the database. */
    @Test
    public void e_stopDb() throws Exception {
        try {
            // The finally block makes cleanup run even when the shutdown throws.
            BootstrapDatabase.shutdownDatabaseService();
        } finally {
            ShutdownFileThread.cleanup();
        }
        // tearDown later calls stop on this already stopped cluster.
        assertFalse(PgFlockFactory.getLocalCluster().status().isRunning());
    }

    private static CamsStore cams(String url, String user, String password) {
        // The store is built from a JSON object of url, username and password, so the same helper
        // opens the Derby source and the PostgreSQL target.
        return new CamsStore(new CamsModule(new JSONObject().put("url", url).put("username", user).put("password", password)));
    }

    private static String lastWalSegment() {
        // Segment names are 24 upper-case hex digits of fixed width, so sorting the strings orders
        // them like their numbers; other files in pg_wal are filtered out.
        String[] names = work.resolve("pg_data/pg_wal").toFile().list((d, n) -> n.matches("[0-9A-F]{24}"));
        Arrays.sort(names);
        // The last name after sorting is the newest segment.
        return names[names.length - 1];
    }

    private static String setting(String key) throws Exception {
        try (Connection c = connect("evdata"); java.sql.PreparedStatement s = c.prepareStatement(SETTING)) {
            s.setString(1, key);
            try (ResultSet r = s.executeQuery()) {
                // Null when no row has that key.
                return r.next() ? r.getString(1) : null;
            }
        }
    }

    private static void update(String sql) throws Exception {
        try (Connection c = connect("evdata")) {
            // The statement commits on its own, since JDBC connections start in auto-commit mode.
            c.createStatement().execute(sql);
        }
    }

    private static Connection connect(String db) throws Exception {
        // Turns the maintenance URL into one for the named database by swapping the "/postgres?"
        // text; a URL without that exact text is used unchanged.
        return DriverManager.getConnection(Configuration.getProperty("pg_init_url").replace("/postgres?", "/" + db + "?"),
                Configuration.getProperty("pg_admin_user"), Configuration.getProperty("pg_admin_password"));
    }
}
