/*
 * Reads and writes encoder configuration: settings, connection profiles and the DeepSleep setting.
 * Every versioned command first calls getCommandVersion, which queries the encoder itself, so each
 * of these methods makes two round trips. Methods that return the command throw
 * TVICommandException from handleResponse, while the Optional-returning variants log the failure
 * and return empty. The DeepSleep query uses the session's local response path, which takes no
 * encoder name.
 */
package com.fennoza.server.webservices.commands;

import static com.fennoza.server.webservices.commands.CommandConstants.RESPONSE_TIMEOUT;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.Configure;
import com.fennoza.protocol.xml.commands.ConfigureProfiles;
import com.fennoza.protocol.xml.commands.GetEncoderSettings;
import com.fennoza.protocol.xml.commands.GetProfiles;
import com.fennoza.protocol.xml.commands.GetSettings;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.webservices.rest.TVICommandException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class EncoderConfigCommandExecutor extends CommandExecutor {

    public GetSettings getSettings(final InternalControlSession session, final String encoderName) {
        final GetSettings getSettings = new GetSettings();
        getSettings.setVersion(getCommandVersion(session, encoderName));
        // The request carries a filter holding the single entry "EXTRA".
        final List<String> filter = new LinkedList<>();
        filter.add("EXTRA");
        getSettings.setFilter(filter);
        return (GetSettings) handleResponse(session.queueAndWaitOnResponse(getSettings, encoderName, RESPONSE_TIMEOUT));
    }

    public Optional<EncoderSettings> getEncoderSettings(InternalControlSession session, String encoderName) {
        GetSettings settings = null;
        try {
            settings = getSettings(session, encoderName);
        } catch (Exception exception) {
            Slf4jLoggerManager.getSystemLogger().warn("Got exception while loading encoder settings.", exception);
        }
        if (settings != null) {
            // The result is also empty when the reply carries no encoder settings.
            return Optional.ofNullable(settings.getEncoderSettings());
        } else {
            return Optional.empty();
        }
    }

    public Optional<ComponentInfo> getComponentInfo(InternalControlSession session, String encoderName) {
        try {
            // Wraps the inherited component info query; after logging, any exception becomes an
            // empty Optional.
            return Optional.ofNullable(getEncoderComponentInfo(session, encoderName));
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Got exception while loading encoder component info.", e);
            return Optional.empty();
        }
    }

    public Configure updateConfig(final InternalControlSession session,
                                  final String encoderName,
                                  final EncoderSettings encoderSettings) {
        final Configure updateConfig = new Configure();
        updateConfig.setVersion(getCommandVersion(session, encoderName));
        // The given settings are sent unchanged, and the reply is cast to Configure.
        updateConfig.setEncoderSettings(encoderSettings);
        return (Configure) handleResponse(session.queueAndWaitOnResponse(updateConfig, encoderName, RESPONSE_TIMEOUT));
    }

    public Optional<GetProfiles> getEncoderProfile(InternalControlSession session, String encoderName, String filter) {
        final GetProfiles getProfiles = new GetProfiles();
        getProfiles.setFilter(filter);
        getProfiles.setVersion(getCommandVersion(session, encoderName));
        // Only the send and the reply handling are guarded, and only against TVICommandException.
        // A failure in getCommandVersion on the line above propagates to the caller.
        try {
            return Optional.ofNullable((GetProfiles) handleResponse(session.queueAndWaitOnResponse(getProfiles,
                                                                                                   encoderName,
                                                                                                   RESPONSE_TIMEOUT)));
        } catch (TVICommandException exception) {
            Slf4jLoggerManager.getSystemLogger().warn("Got exception while loading encoder connection profiles.", exception);
            return Optional.empty();
        }
    }

    public Command configureProfiles(final InternalControlSession session,
                                     final String encoderName,
                                     final List<ConnectionProfile> profiles) {
        final ConfigureProfiles command = new ConfigureProfiles();
        command.setVersion(getCommandVersion(session, encoderName));
        command.setProfiles(profiles);
        // The reply is returned as a plain Command without a cast, so any reply command type
        // passes through.
        return handleResponse(session.queueAndWaitOnResponse(command, encoderName, RESPONSE_TIMEOUT));
    }

    public GetEncoderSettings getDeepSleepSettings(final InternalControlSession session, final String encoderName) {
        final GetEncoderSettings getEncoderSettings = new GetEncoderSettings();
        getEncoderSettings.setVersion(getCommandVersion(session, encoderName));
        // The encoder name is set inside the command, because queueAndWaitOnLocalResponse takes no
        // encoder name.
        getEncoderSettings.setEncoderName(encoderName);
        // Only the setting named "DeepSleep" is requested.
        getEncoderSettings.addSettingName("DeepSleep");

        return (GetEncoderSettings) handleResponse(session.queueAndWaitOnLocalResponse(getEncoderSettings,
                                                                                       RESPONSE_TIMEOUT));
    }
}
