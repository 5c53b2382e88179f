/*
 * Extends RBACPrincipalInfo with a list of bad logins. It keeps the parent's id, name, comment and
 * domain, and its name-then-id order, which ignores the logins. The list is stored as passed.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.bean.LoginInfo;
import java.util.List;
import java.util.Optional;

/**
 * A user with the recent logins that were not FIPS capable or not secure.
 */
public class NonFipsUser extends RBACPrincipalInfo
{
    private List<LoginInfo> badLogins;

    public NonFipsUser(RBACPrincipal user, Optional<RBACPrincipal> domain, List<LoginInfo> badLogins)
    {
        super(user, domain);
        this.badLogins = badLogins;
    }

    public List<LoginInfo> getBadLogins()
    {
        return badLogins;
    }
}
