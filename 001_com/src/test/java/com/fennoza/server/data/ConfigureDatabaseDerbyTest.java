/*
 * Creates the databases with the shared helper initDerbyDatabases and then queries them through
 * RoleDefDAO, PrincipalDAO and PasswordDAO, all sharing one Metrics instance. The helper sets the
 * configuration properties that ConfigureDatabase reads and runs initDb, so it must run before any
 * DAO is built. The helper is also called from DBBackupUtilRestoreTest, which is why it has
 * package visibility and returns the folder for the caller to delete.
 */
package com.fennoza.server.data;

import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.model.dao.PasswordDAO;
import com.fennoza.server.data.model.dao.rbac.PrincipalDAO;
import com.fennoza.server.data.model.dao.rbac.RoleDefDAO;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.QueryException;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The changelogs build the schemas on an empty Derby database, the DAOs find the built-in rows and
 * a write the database refuses reaches the caller.
 */
public class ConfigureDatabaseDerbyTest {

    @Test
    public void createsSchemasAndBuiltInRows() throws Exception {
        File dir = initDerbyDatabases();

        Metrics metrics = new Metrics();
        RoleDefDAO roles = new RoleDefDAO(0, 2, RBACPrincipal.SYSTEM, metrics);
        // The Administrator role row must carry the fixed UUID that BuiltInRoles declares.
        assertEquals(BuiltInRoles.ADMINISTRATOR.getUUID(), roles.getByName("Administrator").get().getUuid());

        PrincipalDAO principals = new PrincipalDAO(0, RBACPrincipal.SYSTEM, metrics);
        // Both the admin principal and the Administrators principal must exist; the latter must
        // have the fixed UUID from RBACPrincipal.
        assertTrue(principals.getByNameUnchecked("admin").isPresent());
        assertEquals(RBACPrincipal.ADMINISTRATORS_UUID, principals.getByNameUnchecked("Administrators").get().getUuid());

        // A write the database refuses (a value longer than its column) is reported, not dropped.
        PasswordDAO passwords = new PasswordDAO(1, 3, metrics);
        assertThrows(QueryException.class, () -> passwords.updatePasswordByUsername("carol", "x".repeat(256)));
        // After the refused write, no password is stored for carol.
        assertNull(passwords.getPassword("carol"));
        FileUtils.deleteQuietly(dir);
    }

    /** Builds the schemas on new embedded Derby databases in a temporary folder, which it returns. */
    static File initDerbyDatabases() throws Exception {
        // Each call gets a new temporary folder, so every caller starts from empty databases.
        File dir = Files.createTempDirectory("evdata").toFile();
        // The same URL is used for app_db and basic_ac_db, so both sets of tables are built in the
        // one EVDATA database; create=true makes Derby create it on first connect.
        String url = "jdbc:derby:" + new File(dir, "EVDATA").getAbsolutePath() + ";create=true";
        for (String db : new String[] {"app_db", "basic_ac_db"}) {
            // Configuration is set through static calls, so these values stay in force for later
            // tests in the same JVM until the next call replaces them.
            Configuration.setProperty(db + "_driver", "org.apache.derby.jdbc.EmbeddedDriver");
            Configuration.setProperty(db + "_url", url);
            Configuration.setProperty(db + "_read_only_url", url);
            Configuration.setProperty(db + "_username", "evtest");
            Configuration.setProperty(db + "_password", "evtest");
        }
        // The CAMS and config databases each get their own Derby database in the same folder.
        Configuration.setProperty("cams_database_url", "jdbc:derby:" + new File(dir, "CAMSDB").getAbsolutePath() + ";create=true");
        Configuration.setProperty("configdb_database_url", "jdbc:derby:" + new File(dir, "CONFIGDB").getAbsolutePath() + ";create=true");
        // The database type is set last, after all the URLs and credentials, and just before
        // initDb reads them.
        Configuration.setProperty("db_choice", ConfigureDatabase.DB_TYPE_DERBY);
        ConfigureDatabase.initDb(true);
        return dir;
    }
}
