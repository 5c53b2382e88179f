// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.ConfigDbConfiguration:
// the database the embedded ConfigDb store uses.
package com.digitalbarriers.configdb;

public class ConfigDbConfiguration {

    private volatile String databaseDriverClass;
    private volatile String databaseUrl;
    private volatile String databaseUsername;
    private volatile String databasePassword;
    private volatile String databaseName;

    public String getDatabaseDriverClass() {
        return databaseDriverClass;
    }

    public void setDatabaseDriverClass(String databaseDriverClass) {
        this.databaseDriverClass = databaseDriverClass;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public void setDatabaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public String getDatabaseUsername() {
        return databaseUsername;
    }

    public void setDatabaseUsername(String databaseUsername) {
        this.databaseUsername = databaseUsername;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public void setDatabasePassword(String databasePassword) {
        this.databasePassword = databasePassword;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }
}
