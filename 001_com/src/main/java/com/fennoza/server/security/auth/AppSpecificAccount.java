/*
 * A username split into its base name and an optional app password ID, as produced by
 * AppSpecificPasswordService.parse.
 */
package com.fennoza.server.security.auth;

import java.util.Optional;

public class AppSpecificAccount {
    private Optional<String> appId;

    private String userName;

    public AppSpecificAccount() {
    }

    public AppSpecificAccount(Optional<String> appId, String userName) {
        this.appId = appId;
        this.userName = userName;
    }

    public Optional<String> getAppId() {
        return appId;
    }

    public void setAppId(Optional<String> appId) {
        this.appId = appId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
