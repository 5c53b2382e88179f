/*
 * Pairs an encoder description with the roles a user has been granted on it, gathered by addRole
 * into a list that starts empty in both constructors.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class UserEncoderInfo extends EncoderInfo {
    private List<String> grantedRoles;

    public UserEncoderInfo(RBACPrincipal securityNode, Optional<RBACPrincipal> parent) {
        super(securityNode, parent);
        this.grantedRoles = new ArrayList<>();
    }

    /**
     * Copies just id, name and domain from info, so any other EncoderInfo state stays at its
     * default.
     */
    public UserEncoderInfo(EncoderInfo info) {
        setId(info.getId());
        setName(info.getName());
        setDomain(info.getDomain());
        this.grantedRoles = new ArrayList<>();
    }

    public List<String> getGrantedRoles() {
        return grantedRoles;
    }

    /**
     * Duplicates are kept; getGrantedRoles returns the same list this appends to.
     */
    public void addRole(String role) {
        this.grantedRoles.add(role);
    }
}
