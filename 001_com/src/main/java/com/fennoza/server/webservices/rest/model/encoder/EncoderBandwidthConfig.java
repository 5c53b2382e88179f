/*
 * Carries an encoder's bandwidth settings as a string-keyed map, together with two JSON objects
 * for capabilities and connection status. It can be built empty and filled through setters, or
 * built whole. NON_NULL omits whatever is still null.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import com.fennoza.protocol.security.access_control.model.BandwidthConfig;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import org.json.JSONObject;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EncoderBandwidthConfig {
  private Map<String, BandwidthConfig> bandwidthConfig;
  private JSONObject capabilities;
  private JSONObject connectionStatus;

  public EncoderBandwidthConfig() {
  }

  /**
   * Keeps the three references as given, so later changes to the map or the JSON objects show
   * through.
   */
  public EncoderBandwidthConfig(Map<String, BandwidthConfig> bandwidthConfig,
                                JSONObject capabilities,
                                JSONObject connectionStatus) {
    this.bandwidthConfig = bandwidthConfig;
    this.capabilities = capabilities;
    this.connectionStatus = connectionStatus;
  }

  public Map<String, BandwidthConfig> getBandwidthConfig() {
    return bandwidthConfig;
  }

  public void setBandwidthConfig(Map<String, BandwidthConfig> bandwidthConfig) {
    this.bandwidthConfig = bandwidthConfig;
  }

  public JSONObject getCapabilities() {
    return capabilities;
  }

  public void setCapabilities(JSONObject capabilities) {
    this.capabilities = capabilities;
  }

  public JSONObject getConnectionStatus() {
    return connectionStatus;
  }

  public void setConnectionStatus(JSONObject connectionStatus) {
    this.connectionStatus = connectionStatus;
  }
}
