/*
 * Reads and writes an encoder's bandwidth configuration on behalf of a principal, with the
 * encoder's current settings and capabilities passed in as context for both calls.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.rest.model.encoder.EncoderBandwidthConfig;

public interface EncoderBandwidthService {

    EncoderBandwidthConfig getBandwidthConfig(EncoderSettings encoderSettings, EncoderCapabilities encoderCapabilities, RBACPrincipal initiator);

    void updateBandwidthConfig(EncoderBandwidthConfig newBandwidthConfig, EncoderSettings encoderSettings, EncoderCapabilities encoderCapabilities, RBACPrincipal initiator);
}
