/*
 * Status of a cluster peer as read from or written to JSON: unknown properties are ignored on
 * input, and null fields are left out on output. The reachable flag never passes through JSON and
 * is set by the caller, while alive, uuid, nodes, sessions and version have no setters in this
 * class.
 */
package com.fennoza.server.webservices.rest.model.cluster;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Reachable {
  @JsonIgnore
  private boolean reachable = false;
  private long alive = 0;
  private String uuid = null;
  private int nodes = 0;
  private int sessions = 0;
  private String version = null;
  private String minimumVersion;
  private String requiredFeatures;

  /**
   * Gives Jackson a no-argument constructor for building instances from JSON.
   */
  public Reachable() {
  }

  public boolean isReachable() {
    return reachable;
  }

  public void setReachable(boolean reachable) {
    this.reachable = reachable;
  }

  public long getAlive() {
    return alive;
  }

  public String getUuid() {
    return uuid;
  }

  public int getNodes() {
    return nodes;
  }

  public int getSessions() {
    return sessions;
  }

  public String getVersion() {
    return version;
  }

  public String getMinimumVersion() {
    return minimumVersion;
  }

  public void setMinimumVersion(String minimumVersion) {
    this.minimumVersion = minimumVersion;
  }

  public String getRequiredFeatures() {
    return requiredFeatures;
  }

  public void setRequiredFeatures(String requiredFeatures) {
    this.requiredFeatures = requiredFeatures;
  }
}
