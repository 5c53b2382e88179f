/*
 * Public encoder counters for total, online, licence-conflicted and unlicensed, each starting at
 * 0.
 */
package com.fennoza.server.webservices.rest.model.encoder;

public class EncodersInfo {

  public EncodersInfo() {
  }

  public long total;
  public long online;
  public long licence_conflicted;
  public long unlicensed;
}
