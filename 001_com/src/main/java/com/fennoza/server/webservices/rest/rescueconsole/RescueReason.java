/*
 * JSON body returned by the reason endpoint; getReason fills in the configured IP and the host's
 * IP list, then sets internalIipValid to whether that list contains the configured IP.
 */
package com.fennoza.server.webservices.rest.rescueconsole;

import java.util.List;

/** POJO representing the reason that the Rescue Console was invoked. */
public class RescueReason {
    private boolean internalIipValid;
    private String configuredInternalIp;
    private List<String> availableIps;

    public boolean isInternalIipValid() {
        return internalIipValid;
    }

    public void setInternalIipValid(boolean internalIipValid) {
        this.internalIipValid = internalIipValid;
    }

    public String getConfiguredInternalIp() {
        return configuredInternalIp;
    }

    public void setConfiguredInternalIp(String configuredInternalIp) {
        this.configuredInternalIp = configuredInternalIp;
    }

    public List<String> getAvailableIps() {
        return availableIps;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through.
     */
    public void setAvailableIps(List<String> availableIps) {
        this.availableIps = availableIps;
    }
}
