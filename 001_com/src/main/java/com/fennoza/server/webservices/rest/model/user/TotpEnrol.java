/*
 * Serves both directions of a TOTP step: the empty constructor and setters let a request body be
 * read, and the four-argument constructor builds a reply; NON_NULL keeps unset fields out of the
 * JSON.
 */
package com.fennoza.server.webservices.rest.model.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Set;

/**
 * A TOTP enrol step: the action ("enrol" or "verify"), the otpauth URL handed out, the code
 * or backup code the user typed, and the backup codes issued on verification.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TotpEnrol
{
    private String action;
    private String url;
    /**
     * An Integer, so the number the user typed can be absent, as null, when a backup code is sent
     * instead.
     */
    private Integer code;
    private String backupCode;
    private Set<String> backupCodes;

    public TotpEnrol()
    {
    }

    /**
     * Leaves backupCode null, since a reply carries backupCodes rather than a single typed code.
     */
    public TotpEnrol(String action, String url, Integer code, Set<String> backupCodes)
    {
        this.action = action;
        this.url = url;
        this.code = code;
        this.backupCodes = backupCodes;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public Integer getCode()
    {
        return code;
    }

    public void setCode(Integer code)
    {
        this.code = code;
    }

    public String getBackupCode()
    {
        return backupCode;
    }

    public void setBackupCode(String backupCode)
    {
        this.backupCode = backupCode;
    }

    public Set<String> getBackupCodes()
    {
        return backupCodes;
    }

    public void setBackupCodes(Set<String> backupCodes)
    {
        this.backupCodes = backupCodes;
    }
}
