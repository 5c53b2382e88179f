/*
 * Holds one single-use token: its random id, the uuid of the principal it was issued for, its
 * scope, and its expiry. OneTimeTokenServiceImpl compares the expiry as epoch seconds. The class
 * is Serializable.
 */
package com.fennoza.server.webservices.rest.service.impl;

import java.io.Serializable;
import java.util.UUID;

public class OneTimeToken implements Serializable {
  private static final long serialVersionUID = 0L;

  private final UUID token;
  private final UUID uuid;
  private final String scope;
  /**
   * Expiry is the only mutable field.
   */
  private long expiry;

  public OneTimeToken(UUID token, UUID uuid, String scope, long expiry) {
    this.token = token;
    this.uuid = uuid;
    this.scope = scope;
    this.expiry = expiry;
  }

  public UUID getToken() {
    return token;
  }

  public UUID getUuid() {
    return uuid;
  }

  public String getScope() {
    return scope;
  }

  public long getExpiry() {
    return expiry;
  }

  public void setExpiry(long expiry) {
    this.expiry = expiry;
  }
}
