/*
 * Adds the external database's URL, user name and password to an InitStandardRequest; each
 * getter's annotation writes its value under an external_database_* JSON name.
 */
package com.fennoza.server.ServerDeployCli.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Configures a node against an external PostgreSQL database. The database type is sent as
 * db_choice, and the node name as server_name too (inherited from InitStandardRequest).
 */
public class ExternalDbRequest extends InitStandardRequest {

    private String dbUrl;
    private String dbUser;
    private String dbPassword;

    /**
     * The type has no field here and is stored as the inherited db choice, so this setter and
     * setDbChoice overwrite each other and the later call wins.
     */
    public void setDbType(String dbType) {
        setDbChoice(dbType);
    }

    @JsonProperty(value = "external_database_url")
    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    @JsonProperty(value = "external_database_username")
    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    @JsonProperty(value = "external_database_password")
    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }
}
