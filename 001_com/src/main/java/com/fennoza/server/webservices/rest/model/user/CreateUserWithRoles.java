/*
 * A UserInfo plus the roles requested for it. BulkAdd holds a list of these.
 */
package com.fennoza.server.webservices.rest.model.user;

import com.fennoza.protocol.security.access_control.RequestedRole;

import java.util.Collections;
import java.util.Set;

public class CreateUserWithRoles extends UserInfo {

    private Set<RequestedRole> roles;

    public CreateUserWithRoles(){
        // Starts as an immutable empty set, so getRoles is non-null until setRoles(null) runs, and
        // adding to this default throws UnsupportedOperationException.
        this.roles = Collections.emptySet();
    }

    public Set<RequestedRole> getRoles() {
        return this.roles;
    }

    public void setRoles(Set<RequestedRole> roles) {
        this.roles = roles;
    }
}
