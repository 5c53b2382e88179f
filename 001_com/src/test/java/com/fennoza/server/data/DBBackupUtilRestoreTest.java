/*
 * Creates new Derby databases, stores a password for carol through PasswordDAO, and restores an
 * export whose PASSWORD section holds a malformed row while every other table section is empty.
 * The restore must report failure, and carol must still have her original password, so the
 * malformed import leaves the existing rows as they were.
 */
package com.fennoza.server.data;

import com.fennoza.server.data.model.dao.PasswordDAO;
import com.fennoza.server.metrics.Metrics;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A full database restore on an embedded Derby database.
 */
public class DBBackupUtilRestoreTest {

    @Test
    public void aRestoreThatFailsOnAMalformedRowKeepsTheTablesRows() throws Exception {
        File dir = ConfigureDatabaseDerbyTest.initDerbyDatabases();

        Metrics metrics = new Metrics();
        PasswordDAO passwords = new PasswordDAO(1, metrics);
        passwords.updatePasswordByUsername("carol", "p1");

        // The PASSWORD table comes first, so the restore stops at its second row (one column short).
        StringBuilder backup = new StringBuilder("<DatabaseExport created=\"now\" server_version=\"1\">"
                + "<PASSWORD>NAME,PASSWORD\ncarol,p2,\nbob,\n</PASSWORD>");
        // Every other table is written as an empty element, so the export names all the tables
        // DBBackupUtil knows.
        for (DBBackupUtil.TableInfo table : DBBackupUtil.TableInfo.values())
            if (table != DBBackupUtil.TableInfo.PASSWORD_TABLE)
                backup.append("<").append(table.name.getTableName()).append("/>");
        // The config section lists its sections, each one empty.
        backup.append("<ConfigDatabaseExport><cams_config/><user_config/><mobile_device_config/>"
                + "<encoder_config/><policy_config/><encoder_schedule_action/></ConfigDatabaseExport></DatabaseExport>");

        // Restore reports failure by returning false, not by throwing.
        assertFalse(new DBBackupUtil(0, metrics).Restore(backup.toString()));
        assertEquals("p1", passwords.getPassword("carol"));
        FileUtils.deleteQuietly(dir);
    }
}
