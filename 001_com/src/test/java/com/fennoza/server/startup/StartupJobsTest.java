package com.fennoza.server.startup;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The server's start jobs on Derby, each run as users run it: NetworkServer with a switch, in its own
 * working directory. One directory is configured by -headlessconfig and -init and shared.
 */
public class StartupJobsTest {

    private static ServerDir s;

    @BeforeClass
    public static void headlessConfigAndInit() throws Exception {
        s = new ServerDir();
        s.write("deploy.ini", "server_name=node1\nlocal_address=127.0.0.1\nremote_address=127.0.0.1\ndb_choice=DERBY\n");
        assertEquals(0, s.run("-headlessconfig"));
        assertEquals(0, s.run("-init"));
    }

    @AfterClass
    public static void removeDir() throws Exception {
        s.close();
    }

    @Test
    public void headlessConfigAndInitMakeConfigAndSchemasAndUpgradeRuns() throws Exception {
        assertEquals("node1", s.config("server_name"));
        assertTrue(s.exists("EVDATA") && s.exists("CAMSDB") && s.exists("CONFIGDB"));
        assertEquals(0, s.run("-upgrade"));
    }

    @Test
    public void headlessConfigWithoutDeployIniFails() throws Exception {
        try (ServerDir d = new ServerDir()) {
            assertEquals(255, d.run("-headlessconfig"));
            assertFalse(d.exists("config.ini"));
        }
    }

    @Test
    public void headlessConfigReadsAQuotedLoggingValueOpeningOnItsOwnLine() throws Exception {
        try (ServerDir d = new ServerDir()) {
            d.write("logging.ini", d.read("logging.ini") + "debug_classes= \"\ncom.fennoza.server.*\"\n");
            d.write("deploy.ini", "server_name=node1\nlocal_address=127.0.0.1\nremote_address=127.0.0.1\ndb_choice=DERBY\n");
            assertEquals(0, d.run("-headlessconfig"));
            assertEquals("node1", d.config("server_name"));
        }
    }

    @Test
    public void unlicensedServerServesItsEndpointsAndShutdownStopsIt() throws Exception {
        Process server = s.start();
        assertEquals("\"PONG\"", s.call("/rest/server/ping", null).body());
        HttpResponse<String> request = s.call("/rest/licence/request", null);
        assertEquals(200, request.statusCode());
        assertTrue(new JSONObject(request.body()).getJSONArray("hardware").length() > 0);

        String boundary = "b0undary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x.lic\"\r\n\r\n"
            + "HOST localhost ANY 2765\nISV db_plc\nnot a licence\r\n--" + boundary + "--\r\n";
        HttpResponse<String> upload = ServerDir.HTTP.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + s.http + "/rest/licence/upload"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, upload.statusCode());

        assertEquals(0, s.run("-shutdown"));
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void deleteLicKeepsTheDefaultLicence() throws Exception {
        s.write("site.lic", "x");
        s.write("default-licence.lic", "x");
        assertEquals(0, s.run("-delete-lic"));
        assertFalse(s.exists("site.lic"));
        assertTrue(s.exists("default-licence.lic"));
    }

    @Test
    public void restoreFlagNamingNoBackupIsClearedAtStart() throws Exception {
        java.nio.file.Files.createDirectories(s.dir.resolve("backup"));
        s.write("backup/perform_backup", "missing.dbackup");
        assertEquals(0, s.run());
        assertFalse(s.exists("backup/perform_backup"));
    }

    @Test
    public void rescueConsoleOnNonLocalIpAndChangeIntIpRepairsIt() throws Exception {
        s.config("internal_ip", "localhost");
        Process console = s.start();
        JSONObject reason = new JSONObject(s.call("/rest/reason", null).body());
        assertFalse(reason.getBoolean("internalIipValid"));
        assertEquals(0, s.run("-change-int-ip", "127.0.0.1"));
        assertTrue(console.waitFor(30, TimeUnit.SECONDS));
        assertEquals("127.0.0.1", s.config("internal_ip"));
    }

    @Test
    public void databaseOnlyNodeServesItsPairingApp() throws Exception {
        s.config("cluster_node_roles", "DATABASE");
        Process node = s.start();
        try {
            assertEquals(200, s.call("/rest/status", null).statusCode());
            assertEquals("\"PONG\"", s.call("/rest/server/ping", null).body());
            assertEquals(s.config("pg_sql_port"), new JSONObject(s.call("/rest/test-details", null).body()).get("port").toString());
            String code = new JSONObject(s.call("/rest/pairingConfig", "{\"enabled\":true}").body()).getString("code");
            HttpResponse<String> pair = s.call("/rest/pair?pairingCode=" + code, null);
            assertEquals("DERBY", new JSONObject(pair.body()).getString("db_choice"));
            assertEquals(401, s.call("/rest/pair?pairingCode=x" + code, null).statusCode());
        } finally {
            s.run("-shutdown");
            node.waitFor(30, TimeUnit.SECONDS);
            s.config("cluster_node_roles", "NETWORK_SERVER,DATABASE");
        }
    }

    @Test
    public void wizardConfiguresDerbyAndSetsTheAdminPassword() throws Exception {
        try (ServerDir w = new ServerDir()) {
            Process wizard = w.start("-init");   // no config.ini: every switch gives way to the wizard
            HttpResponse<String> r = w.call("/rest/config", "{\"internal_ip\":\"127.0.0.1\",\"remote_ip\":\"127.0.0.1\","
                + "\"cluster_node_name\":\"node1\",\"server_name\":\"node1\",\"db_choice\":\"DERBY\",\"cluster_capable\":false,"
                + "\"cluster_capable_locked\":true,\"admin_password\":\"Adm1n-Passw0rd!x\"}");
            assertEquals(200, r.statusCode());
            assertTrue(wizard.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, wizard.exitValue());
            assertEquals("DERBY", w.config("db_choice"));
            String db = "jdbc:derby:" + w.dir.resolve("EVDATA");
            try (Connection c = DriverManager.getConnection(db);
                 ResultSet rs = c.createStatement().executeQuery("select count(*) from EV_AUTHDB.SCRAM_PASSWORD")) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            } finally {
                try {
                    DriverManager.getConnection(db + ";shutdown=true");
                } catch (SQLException shutDown) {
                    // Derby reports a database shut down as an exception
                }
            }
        }
    }

    @Test
    public void wizardUpgradeCarriesTheDataIntoTheNewDatabases() throws Exception {
        try (ServerDir u = new ServerDir()) {
            u.write("deploy.ini", "server_name=node1\nlocal_address=127.0.0.1\nremote_address=127.0.0.1\ndb_choice=DERBY\n");
            assertEquals(0, u.run("-headlessconfig"));
            assertEquals(0, u.run("-init"));
            sql(u, "EVDATA", "INSERT INTO EV_APP.BOOKMARKS (NAME) VALUES (?)", "gate");
            sql(u, "EVDATA", "UPDATE EV_AUTHDB.PASSWORD SET PASSWORD = ? WHERE NAME = ?", "kept", "admin");
            sql(u, "CONFIGDB", "INSERT INTO CONFIG.DOCUMENT (DOCUMENTID, VERSION, TYPE) VALUES (?, ?, ?)", "p1", "1", "policy_config");
            sql(u, "CAMSDB", "INSERT INTO CAMS.RULECONFIG (ID, NAME) VALUES (?, ?)", "r1", "rule");
            u.write("upgrade", "");
            Process wizard = u.start();
            assertEquals(202, u.call("/rest/upgrade", "{\"remote_ip\":\"127.0.0.1\",\"internal_ip\":\"127.0.0.1\"}").statusCode());
            String state;
            while ("RUNNING".equals(state = new JSONObject(u.call("/rest/upgrade/progress", null).body()).getString("state")))
                Thread.sleep(500);
            assertEquals("COMPLETE", state);
            wizard.destroy();
            wizard.waitFor(30, TimeUnit.SECONDS);
            assertEquals("gate", sql(u, "EVDATA", "SELECT NAME FROM EV_APP.BOOKMARKS"));
            assertEquals("kept", sql(u, "EVDATA", "SELECT PASSWORD FROM EV_AUTHDB.PASSWORD WHERE NAME = ?", "admin"));
            assertEquals("p1", sql(u, "CONFIGDB", "SELECT DOCUMENTID FROM CONFIG.DOCUMENT"));
            assertEquals("r1", sql(u, "CAMSDB", "SELECT ID FROM CAMS.RULECONFIG"));
        }
    }

    @Test
    public void fixCamsRulesDeletesEnabledRulesThatNoAlarmDocumentNames() throws Exception {
        sql(s, "CAMSDB", "INSERT INTO CAMS.RULECONFIG (ID, ENABLED) VALUES (?, TRUE)", "ghost");
        sql(s, "CAMSDB", "INSERT INTO CAMS.RULECONFIGATTRIBUTES (ID, CONFIG_KEY) VALUES (?, 'config')", "ghost");
        sql(s, "CAMSDB", "INSERT INTO CAMS.RULECONFIGDOMAIN (RULE_ID) VALUES (?)", "ghost");
        Process server = s.start();
        assertEquals("\"PONG\"", s.call("/rest/server/ping", null).body());
        assertEquals(0, s.run("-fix-cams-rules"));
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertEquals(null, sql(s, "CAMSDB", "SELECT ID FROM CAMS.RULECONFIG WHERE ID = ?", "ghost"));
    }

    /** Runs one statement on a database of the directory, then shuts it down; gives a query's first value. */
    private static String sql(ServerDir d, String db, String statement, String... values) throws SQLException {
        String url = "jdbc:derby:" + d.dir.resolve(db);
        try (Connection c = DriverManager.getConnection(url); PreparedStatement p = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++)
                p.setString(i + 1, values[i]);
            if (!p.execute())
                return null;
            ResultSet rs = p.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            try {
                DriverManager.getConnection(url + ";shutdown=true");
            } catch (SQLException shutDown) {
                // Derby reports a database shut down as an exception
            }
        }
    }
}
