// Stand-in for the Messaging Server library's com.digitalbarriers.ms.sms.SmppConfig: the settings of
// an SMPP SMS gateway.
package com.digitalbarriers.ms.sms;

public class SmppConfig {
    private final boolean enabled;
    private final String from;
    private final String username;
    private final String password;
    private final String url;
    private final int port;

    public SmppConfig(boolean enabled, String from, String username, String password, String url, int port) {
        this.enabled = enabled;
        this.from = from;
        this.username = username;
        this.password = password;
        this.url = url;
        this.port = port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "SMPP[enabled=" + enabled + ", from=" + from + ", user=" + username + ", host=" + url + ":" + port + "]";
    }
}
