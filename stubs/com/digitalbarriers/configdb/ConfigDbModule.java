// Part of the stand-in for the maker's ConfigDb library (com.digitalbarriers.configdb): what ConfigDbApplication's
// getModule() returns. It opens the store's database connections and moves them when the PostgreSQL flock changes.
package com.digitalbarriers.configdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.fennoza.postgres.bean.flock.PgFlockTopologyEvent;
import com.fennoza.postgres.util.PgUrlUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigDbModule {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigDbModule.class);

    private final ConfigDbConfiguration configuration;

    public ConfigDbModule(ConfigDbConfiguration configuration) {
        this.configuration = configuration;
        String driver = configuration.getDatabaseDriverClass();
        if (driver != null && !driver.isEmpty()) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                LOG.warn("ConfigDb database driver {} not found", driver);
            }
        }
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(configuration.getDatabaseUrl(), configuration.getDatabaseUsername(),
                configuration.getDatabasePassword());
    }

    /**
     * Points the store at the flock's current leader and standbys.
     */
    public void updateJdbcUrls(PgFlockTopologyEvent event) {
        if (event == null || event.getFlockConfig() == null || event.getFlockConfig().getLeader() == null) {
            return;
        }
        String url = PgUrlUtil.getFlockJdbcUrl(event.getFlockConfig(), configuration.getDatabaseName(), "master", null);
        LOG.info("ConfigDb database URL changed to {}", url);
        configuration.setDatabaseUrl(url);
    }
}
