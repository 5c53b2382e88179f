/*
 * Mutable wrapper around a collection of balanced servers; the constructor and the setter both
 * store the collection as given, without copying.
 */
package com.fennoza.server.webservices.rest.model.cluster;

import java.util.Collection;

public class BalanceInfo {
  private Collection<BalancedServer> servers;

  public BalanceInfo(Collection<BalancedServer> servers) {
    this.servers = servers;
  }

  public Collection<BalancedServer> getServers() {
    return servers;
  }

  public void setServers(Collection<BalancedServer> servers) {
    this.servers = servers;
  }
}
