/*
 * Mutable settings bean that Jackson fills through the no-argument constructor and the setters, so
 * any key missing from the JSON keeps its default. Equality covers all four fields, so two configs
 * read from identical JSON compare equal.
 */
package com.fennoza.utils.logger.model.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Settings for sending logs to a syslog server. Unknown JSON keys are skipped when deserializing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyslogConfig {
    /**
     * Package-private, so only this package can read them directly; Jackson's default visibility
     * skips non-public fields and uses the setters instead.
     */
    boolean syslogEnabled;
    boolean metricsEnabled;
    String host;
    int port;

    /**
     * Defaults: syslog and metrics off, localhost, port 514.
     */
    public SyslogConfig() {
        this.syslogEnabled = false;
        this.metricsEnabled = false;
        this.host = "localhost";
        // 514 is the standard syslog port.
        this.port = 514;
    }

    public boolean isSyslogEnabled() {
        return syslogEnabled;
    }

    public void setSyslogEnabled(boolean syslogEnabled) {
        this.syslogEnabled = syslogEnabled;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public void setMetricsEnabled(boolean metricsEnabled) {
        this.metricsEnabled = metricsEnabled;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain
        // SyslogConfig.
        if (o == null || getClass() != o.getClass()) return false;

        SyslogConfig that = (SyslogConfig) o;
        // Objects.equals lets two null hosts match instead of throwing.
        return syslogEnabled == that.syslogEnabled && metricsEnabled == that.metricsEnabled
            && port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(syslogEnabled, metricsEnabled, host, port);
    }
}
