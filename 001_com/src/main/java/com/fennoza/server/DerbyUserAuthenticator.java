/*
 * Checks Derby logins against the user and password pairs held in Configuration, one pair for each
 * of three database names. A request for a named database is checked against that database's pair.
 * A request with no database name is checked against each pair in turn.
 */
package com.fennoza.server;

import com.fennoza.server.configuration.Configuration;

import java.util.Properties;

import org.apache.derby.authentication.UserAuthenticator;

public class DerbyUserAuthenticator implements UserAuthenticator {

    public static final String EVDATA = "EVDATA";
    public static final String CAMSDB = "CAMSDB";
    public static final String CONFIGDB = "CONFIGDB";

    @Override
    public boolean authenticateUser(String userName, String password, String databaseName, Properties info) {
        // No database name: the system-level check Derby makes before a connection creates a
        // database. Any of the configured database users may pass it.
        if (databaseName == null) {
            // The || chain stops at the first database whose pair matches; for example, configured
            // cams credentials pass once the EVDATA check fails.
            return authenticateUser(userName, password, EVDATA, info)
                    || authenticateUser(userName, password, CAMSDB, info)
                    || authenticateUser(userName, password, CONFIGDB, info);
        }

        // Names must match exactly, case included, so "evdata" falls through to default and fails.
        // For the three known names, both the user and the password must equal the configured
        // values; any other name always fails.
        switch (databaseName) {
            case EVDATA:
                if (Configuration.getProperty("app_db_username").equals(userName) &&
                        Configuration.getProperty("app_db_password").equals(password)) {
                    return true;
                }
                return false;
            case CAMSDB:
                if (Configuration.getProperty("cams_database_username").equals(userName) &&
                        Configuration.getProperty("cams_database_password").equals(password)) {
                    return true;
                }
                return false;
            case CONFIGDB:
                if (Configuration.getProperty("configdb_database_username").equals(userName) &&
                        Configuration.getProperty("configdb_database_password").equals(password)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
