/*
 * Repair request body; a null internal IP makes repair skip the config change and database rehome.
 */
package com.fennoza.server.webservices.rest.rescueconsole;

public class RepairChoices {
    private String internalIp;

    public String getInternalIp() {
        return internalIp;
    }

    public void setInternalIp(String internalIp) {
        this.internalIp = internalIp;
    }
}
