// Stand-in for the CAMS library's com.digitalbarriers.cams.util.EdgeVisServerSettings: the host
// server's settings CAMS reads (built by com.fennoza.server.CamsSettingsSupplier).
package com.digitalbarriers.cams.util;

import java.util.UUID;

public class EdgeVisServerSettings {
    private final String serverName;
    private final UUID serverUuid;
    private final String remoteIp;
    private final String launchUrl;
    private final int daysRecord;
    private final int daysRecordBatch;

    public EdgeVisServerSettings(String serverName, UUID serverUuid, String remoteIp, String launchUrl,
                                 int daysRecord, int daysRecordBatch) {
        this.serverName = serverName;
        this.serverUuid = serverUuid;
        this.remoteIp = remoteIp;
        this.launchUrl = launchUrl;
        this.daysRecord = daysRecord;
        this.daysRecordBatch = daysRecordBatch;
    }

    public String getServerName() {
        return serverName;
    }

    public UUID getServerUuid() {
        return serverUuid;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public int getDaysRecord() {
        return daysRecord;
    }

    public int getDaysRecordBatch() {
        return daysRecordBatch;
    }
}
