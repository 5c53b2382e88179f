/*
 * Reads and updates per-stream video settings for an encoder; both operations need the encoder's
 * capabilities, its settings, the targeted principals, a licence manager and a callback that turns
 * a set of strings into connection profiles.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.webservices.rest.model.stream.StreamConfigs;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.function.FunctionWithException;

import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

/**
 * Manages the video settings that apply to a given stream on a given encoder
 */
public interface EncoderStreamsVideoSettingsService {
    /**
     * The profiles callback is declared to throw WebApplicationException, so a lookup failure can
     * surface directly as an HTTP error response from either method.
     */
    StreamConfigs get(EncoderCapabilities encoderCapabilities,
                      TargetedPrincipals keys,
                      EncoderSettings encoderSettings,
                      FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> connectionProfilesProvider,
                      LicenceManager licenceManager);

    void update(EncoderCapabilities encoderCapabilities,
                TargetedPrincipals keys,
                EncoderSettings encoderSettings,
                FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> connectionProfilesProvider,
                StreamConfigs update,
                LicenceManager licenceManager);
}
