/*
 * Manages two encoder power settings: the sleep-after-power-loss value, read and written for a
 * principal, and the resume sleep time, read from capabilities and settings and written by encoder
 * ID. Both setters return the resulting settings.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.rest.model.EncoderResumeSleepSettings;
import com.fennoza.server.webservices.rest.model.EncoderSleepSettings;

public interface EncoderSleepService {

    EncoderSleepSettings getEncoderSleepConfig(RBACPrincipal initiator, boolean isZeroConfigMode);

    EncoderSleepSettings setEncoderSleepConfig(RBACPrincipal initiator, long sleepAfterPowerDisconnected);

    EncoderResumeSleepSettings getEncoderResumeSleepTime(EncoderCapabilities encoderCapabilities, EncoderSettings encoderSettings);

    EncoderResumeSleepSettings setEncoderResumeSleepTime(EncoderCapabilities encoderCapabilities, String encoderId, EncoderResumeSleepSettings resumeSleepSettings);
}
