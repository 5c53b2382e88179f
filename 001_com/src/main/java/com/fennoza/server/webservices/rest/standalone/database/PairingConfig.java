/*
 * Keeps two flags and a code as plain properties; the flags are primitive booleans, so an unset
 * flag reads false, and the code string starts null.
 */
package com.fennoza.server.webservices.rest.standalone.database;

/**
 * Pairing settings of a database-only node.
 */
public class PairingConfig
{
    private boolean enabled;
    private boolean lockedDown;
    private String code;

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isLockedDown()
    {
        return lockedDown;
    }

    public void setLockedDown(boolean lockedDown)
    {
        this.lockedDown = lockedDown;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }
}
