/*
 * Describes a group principal for the REST layer, adding its member users and encoders, and a
 * separate count of each, to RBACPrincipalInfo. The counts are plain fields with their own
 * setters, so nothing here keeps them equal to the sizes of the sets.
 */
package com.fennoza.server.webservices.rest.model.group;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.SummaryUserInfo;
import com.fennoza.server.webservices.rest.model.encoder.EncoderInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Optional;
import java.util.Set;

public class GroupInfo extends RBACPrincipalInfo {

    /**
     * Null until setUsers is called; the given set is stored itself, not copied.
     */
    private Set<SummaryUserInfo> users;
    private Set<EncoderInfo> encoders;
    private int numberOfUsers;
    private int numberOfEncoders;

    public GroupInfo() {
        super();
    }

    public GroupInfo(RBACPrincipal securityNode, Optional<RBACPrincipal> parent) {
        super(securityNode, parent);
    }

    public Set<SummaryUserInfo> getUsers() {
        return users;
    }

    public void setUsers(Set<SummaryUserInfo> users) {
        this.users = users;
    }

    public Set<EncoderInfo> getEncoders() {
        return encoders;
    }

    public void setEncoders(Set<EncoderInfo> encoders) {
        this.encoders = encoders;
    }

    /**
     * ALWAYS makes Jackson write the count even when it is 0, overriding any broader inclusion
     * rule that would drop default values.
     */
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public int getNumberOfEncoders() {
        return numberOfEncoders;
    }

    public void setNumberOfEncoders(int numberOfEncoders) {
        this.numberOfEncoders = numberOfEncoders;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public int getNumberOfUsers() {
        return numberOfUsers;
    }

    public void setNumberOfUsers(int numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
    }
}
