/*
 * A Jackson-bound holder saying whether app-specific passwords are turned on for a user, and
 * listing them.
 */
package com.fennoza.server.webservices.rest.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppSpecificPasswordStatus {
    /**
     * This is primitive, so it reads false when the input has no such field.
     */
    private boolean enabled;

    private List<AppSpecificPassword> passwords;

    public boolean isEnabled(){
        return enabled;
    }
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }
    public List<AppSpecificPassword> getPasswords(){
        return passwords;
    }
    public void setPasswords(List<AppSpecificPassword> passwords){
        this.passwords = passwords;
    }
}
