/*
 * Contract for stored alarms: id, version and status access, an encoder id setter, and a frontend
 * preparation hook.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.fennoza.server.cams.data.alarms.AlarmMetaRule;

public interface StoredAlarm {
    String getId();

    String getVersion();

    void setVersion(String version);

    void setEncoderId(int encoderId);

    AlarmMetaRule.Status getStatus();

    void setStatus(AlarmMetaRule.Status status);

    void prepForFrontend();
}
