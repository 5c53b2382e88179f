// Stand-in for the CAMS library's com.digitalbarriers.cams.db.LiquibaseConstants: the class-path
// locations of the Liquibase master changelogs the server runs (ConfigureDatabase).
package com.digitalbarriers.cams.db;

public final class LiquibaseConstants {
    public static final String CONFIGDB_MASTER_PATH = "configdb_changelog/db.changelog-master.xml";
    public static final String CAMS_MASTER_PATH = "cams_changelog/db.changelog-master.xml";
    public static final String PG_FLOCK_MASTER_PATH = "flock_changelog/db.changelog-master.xml";

    private LiquibaseConstants() {
    }
}
