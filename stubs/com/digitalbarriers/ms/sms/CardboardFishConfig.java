// Stand-in for the Messaging Server library's com.digitalbarriers.ms.sms.CardboardFishConfig: the
// settings of the CardboardFish HTTP SMS gateway.
package com.digitalbarriers.ms.sms;

public class CardboardFishConfig {
    private final boolean enabled;
    private final String from;
    private final String username;
    private final String password;
    private final String url;

    public CardboardFishConfig(boolean enabled, String from, String username, String password, String url) {
        this.enabled = enabled;
        this.from = from;
        this.username = username;
        this.password = password;
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "CardboardFish[enabled=" + enabled + ", from=" + from + ", user=" + username + ", url=" + url + "]";
    }
}
