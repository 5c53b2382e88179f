/*
 * Principal view that adds a list of server pool strings. The constructor passes the principal
 * straight to the parent, and NON_EMPTY omits the pool list when it is null or empty.
 */
package com.fennoza.server.webservices.rest.model.domain;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class DomainInfo extends RBACPrincipalInfo {
  private List<String> serverPools;

  public DomainInfo(RBACPrincipal principal) {
    super(principal);
  }

  public List<String> getServerPools() {
    return serverPools;
  }

  public void setServerPools(List<String> serverPools) {
    this.serverPools = serverPools;
  }
}
