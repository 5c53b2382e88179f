/*
 * Main user view model. It extends the RBAC principal view with a password, extended account
 * flags, system and domain roles, group and encoder memberships, streams and several status flags.
 * Both constructors only hand off to RBACPrincipalInfo, and every field declared here is filled
 * through setters afterwards. The groups and encoders getters force their keys into the JSON even
 * when null. The other properties follow whatever inclusion rule otherwise applies.
 */
package com.fennoza.server.webservices.rest.model.user;

import com.fennoza.protocol.security.access_control.GrantedRole;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.connection.EncoderViewersInfo;
import com.fennoza.server.webservices.rest.model.encoder.UserEncoderInfo;
import com.fennoza.server.webservices.rest.model.group.UserGroupInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public class UserInfo extends RBACPrincipalInfo {

    private String password;
    
    private UserExtendedSettings extendedSettings;
    
    private Set<GrantedRole> systemRoles;

    private Set<GrantedRole> domainRoles;

    private Set<UserGroupInfo> groups;

    private Set<UserEncoderInfo> encoders;

    private List<EncoderViewersInfo> streams;

    private boolean me;

    private String primaryEmail;

    /**
     * A separate flag: nothing here derives it from primaryEmail.
     */
    private boolean primaryEmailConflict;

    /**
     * Kept independently of password: setPassword does not change it.
     */
    private boolean passwordSet;

    public UserInfo() {
        super();
    }

    /**
     * Passes the principal and optional grantor to RBACPrincipalInfo. The fields of this class are
     * not populated from user and stay null or false.
     */
    public UserInfo(RBACPrincipal user, Optional<RBACPrincipal> grantor) {
        super(user, grantor);
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public UserExtendedSettings getExtendedSettings(){
        return this.extendedSettings;
    }
    
    public void setExtendedSettings(UserExtendedSettings extendedSettings){
        this.extendedSettings = extendedSettings;
    }

    /**
     * ALWAYS overrides any NON_NULL or NON_EMPTY setting. A null set is written as null and an
     * empty one as an empty array.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public Set<UserGroupInfo> getGroups() {
        return groups;
    }

    public void setGroups(Set<UserGroupInfo> groups) {
        this.groups = groups;
    }

    /**
     * Written even when null or empty, like groups.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public Set<UserEncoderInfo> getEncoders() {
        return encoders;
    }

    public void setEncoders(Set<UserEncoderInfo> encoders) {
        this.encoders = encoders;
    }

    public Set<GrantedRole> getSystemRoles() {
        return systemRoles;
    }

    public void setSystemRoles(Set<GrantedRole> systemRoles) {
        this.systemRoles = systemRoles;
    }

    public Set<GrantedRole> getDomainRoles() {
        return domainRoles;
    }

    public void setDomainRoles(Set<GrantedRole> domainRoles) {
        this.domainRoles = domainRoles;
    }

    public List<EncoderViewersInfo> getStreams() {
        return streams;
    }

    public void setStreams(List<EncoderViewersInfo> streams) {
        this.streams = streams;
    }

    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    public boolean isPrimaryEmailConflict() {
        return primaryEmailConflict;
    }

    public void setPrimaryEmailConflict(boolean primaryEmailConflict) {
        this.primaryEmailConflict = primaryEmailConflict;
    }

    public String getPrimaryEmail(){
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail){
        this.primaryEmail = primaryEmail;
    }

    public void setPasswordSet(boolean passwordSet){
        this.passwordSet = passwordSet;
    }

    public boolean isPasswordSet(){
        return this.passwordSet;
    }
}
