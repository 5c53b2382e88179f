/*
 * Extends a group description with the roles a user holds on it, collected by addRole into a list
 * that starts empty.
 */
package com.fennoza.server.webservices.rest.model.group;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class UserGroupInfo extends GroupInfo {
   private List<String> grantedRoles;

   public UserGroupInfo(RBACPrincipal securityNode, Optional<RBACPrincipal> parent) {
      super(securityNode, parent);
      this.grantedRoles = new ArrayList<>();
   }

   /**
    * Copies only id, name and domain from info; users, encoders and counts stay at their defaults
    * after the implicit no-argument superclass constructor.
    */
   public UserGroupInfo(GroupInfo info) {
      setId(info.getId());
      setName(info.getName());
      setDomain(info.getDomain());
      this.grantedRoles = new ArrayList<>();
   }

   public List<String> getGrantedRoles() {
      return this.grantedRoles;
   }

   /**
    * Appends without checking, so the same role can appear twice; getGrantedRoles returns this
    * live list.
    */
   public void addRole(String role) {
      this.grantedRoles.add(role);
   }
}
