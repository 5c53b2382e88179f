/*
 * Extends the RBAC principal info with a user's granted roles and status flags for listings. The
 * two-argument-plus constructor sets only roles and online. Inactive, locked, disabled, me and
 * primaryEmailConflict stay false, and both Long fields stay null until their setters run.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.protocol.security.access_control.GrantedRole;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Optional;
import java.util.Set;

public class SummaryUserInfo extends RBACPrincipalInfo
{
    private Set<GrantedRole> roles;
    private boolean inactive;
    private boolean online;
    private boolean locked;
    private boolean disabled;
    private Long hoursSinceSeen;
    private Long lastConnectNonFipsCapable;
    private boolean me;
    private boolean primaryEmailConflict;

    public SummaryUserInfo()
    {
        super();
    }

    /**
     * The domain is optional and is passed unchanged to the superclass constructor.
     */
    public SummaryUserInfo(RBACPrincipal user, Optional<RBACPrincipal> domain,
                           Set<GrantedRole> roles, boolean online)
    {
        super(user, domain);
        this.roles = roles;
        this.online = online;
    }

    /**
     * The accessor name differs from the field name roles, so bean-style consumers see
     * grantedRoles.
     */
    public Set<GrantedRole> getGrantedRoles()
    {
        return roles;
    }

    public void setGrantedRoles(Set<GrantedRole> roles)
    {
        this.roles = roles;
    }

    public void setInactive(boolean b)
    {
        this.inactive = b;
    }

    public boolean isInactive()
    {
        return inactive;
    }

    public boolean isOnline()
    {
        return online;
    }

    public void setOnline(boolean online)
    {
        this.online = online;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    /**
     * Being online overrides the stored value. For example, with online true and hoursSinceSeen 5
     * this returns 0. When the user is offline it returns the stored value, and a null value is
     * left out of the JSON because of NON_NULL.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getHoursSinceSeen()
    {
        if (online)
        {
            return 0L;
        } else
        {
            return hoursSinceSeen;
        }
    }

    public void setHoursSinceSeen(Long hoursSinceSeen)
    {
        this.hoursSinceSeen = hoursSinceSeen;
    }

    /**
     * A null value is omitted from the JSON, so the property appears only after
     * setLastConnectNonFipsCapable receives a non-null value.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getLastConnectNonFipsCapable()
    {
        return lastConnectNonFipsCapable;
    }

    public void setLastConnectNonFipsCapable(Long lastNonFipsConnect)
    {
        this.lastConnectNonFipsCapable = lastNonFipsConnect;
    }

    public boolean isMe()
    {
        return me;
    }

    public void setMe(boolean me)
    {
        this.me = me;
    }

    public boolean isPrimaryEmailConflict() {
        return primaryEmailConflict;
    }

    public void setPrimaryEmailConflict(boolean primaryEmailConflict) {
        this.primaryEmailConflict = primaryEmailConflict;
    }
}
