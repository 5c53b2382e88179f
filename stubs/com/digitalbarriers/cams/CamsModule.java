// Part of the stand-in for the CAMS library: CAMS's database connection settings, which
// updateJdbcUrls moves when the PostgreSQL flock changes (subscribed in NetworkServer).
package com.digitalbarriers.cams;

import com.fennoza.postgres.bean.flock.PgFlockTopologyEvent;
import com.fennoza.postgres.util.PgUrlUtil;
import com.fennoza.server.PgFlockFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.json.JSONObject;

public class CamsModule {

    private final String dbName;
    private final String username;
    private final String password;
    private volatile String url;

    /**
     * @param db {type, url, username, password, db_name}
     */
    public CamsModule(JSONObject db) {
        this.url = db.optString("url");
        this.username = db.optString("username", null);
        this.password = db.optString("password", null);
        this.dbName = db.optString("db_name", "camsdb");
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, username, password);
    }

    public void updateJdbcUrls(PgFlockTopologyEvent event) {
        url = PgUrlUtil.getFlockJdbcUrl(event.getFlockConfig(), dbName, "master", PgFlockFactory.getLocalConfig().getName());
    }
}
