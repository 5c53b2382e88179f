/*
 * Builds EdgeVisServerSettings on demand from server configuration properties and a launch URL
 * read through ServerSettingDAO, with a built-in default when none is stored. The URL lookup is
 * memoized for one minute, so a changed setting shows up within a minute, while the configuration
 * properties are re-read on every get.
 */
package com.fennoza.server;

import com.digitalbarriers.cams.util.EdgeVisServerSettings;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.google.common.base.Suppliers;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class CamsSettingsSupplier implements Supplier<EdgeVisServerSettings> {

    private Supplier<String> launchUrl;

    public CamsSettingsSupplier(ServerSettingDAO settingDAO) {
        launchUrl = Suppliers.memoizeWithExpiration(() -> settingDAO.
            getLaunchUrl().
            orElse("https://launch.example/v"),
            1L, TimeUnit.MINUTES
        );
    }

    @Override
    public EdgeVisServerSettings get() {
        String serverName = Configuration.getProperty("server_name");
        String remoteIp = Configuration.getProperty("remote_ip").split(",")[0].trim();
        // parseInt throws NumberFormatException if either property is not an integer.
        int daysRecord = Integer.parseInt(Configuration.getProperty("events_db_days_record"));
        int daysRecordBatch = Integer.parseInt(Configuration.getProperty("events_db_days_record_batch"));

        return new EdgeVisServerSettings(
            serverName,
            UUID.getServerUUID(),
            remoteIp,
            launchUrl.get(),
            daysRecord,
            daysRecordBatch);
    }
}
