/*
 * Inspects only configure commands, parsing each one into a Configure and checking its encoder
 * settings against the session licence. It throws CameraLicenceException if the licence is absent,
 * unlicensed or unchecked, or if the settings touch a feature the licence lacks. Parse and clone
 * failures are wrapped in the same exception, so a configure command that cannot be examined is
 * rejected.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.Configure;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;

/**
 * This default implementation is used to check that features are license checked first.
 */
public class ConfigureCommandFilter extends ControlSessionEncoderMessageFilter
{

    @Override
    public void handleFilter(Message message, ControlSession session)
    {
        try
        {
            if (message.getCommandName().equalsIgnoreCase("configure"))
            {
                // createCommand parses the message body. A ParseException from it falls to the
                // catch below and becomes a licence exception carrying the cause.
                Configure cmd = (Configure) message.createCommand();

                // block receives a clone of the parsed command. If cloning is not supported, the
                // command is rejected through the second catch.
                if (block(cmd.clone(), session))
                {
                    throw new CameraLicenceException();
                }
            }
        }
        catch (ParseException ex)
        {
            throw new CameraLicenceException(ex);
        }
        catch (CloneNotSupportedException ex)
        {
            throw new CameraLicenceException(ex);
        }
    }

    private boolean block(Configure cmd, ControlSession session)
    {
        EncoderSettings settings = cmd.getEncoderSettings();

        Licence licence;
        // Checks are tried top to bottom, and the first one that holds returns true. The null test
        // comes first so that getEdition is never called on a missing licence.
        if ((licence = session.getLicence()) == null
                || licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED
                || !session.isLicenceChecked())
        {
            return true;
        }
        else if (!licence.hasFeature("audio")
                && (settings.has("audio_capture_device")
                || settings.has("audio_capture_gain")
                || settings.has("archiving_audio")
                || settings.has("audio_left_vol")
                || settings.has("audio_right_vol")
                || settings.has("encoding_audio")
                || settings.has("audio_channels")
                || settings.has("audio_only")
                || settings.has("dvr_encoding_audio")
                || settings.has("dvr_audio_channels")
                || settings.has("audio_power")
                || settings.has("audio_input")
                || settings.has("dvr_audio_input")
                || settings.has("audio_mic_lvl_left")
                || settings.has("audio_mic_lvl_right")))
        {
            // When the licence lacks audio, the presence of any one listed key blocks, whatever
            // its value. For example, settings holding only audio_left_vol are rejected.
            return true;
        }
        else if (!licence.hasFeature("area_of_interest")
                && settings.has("aoi_enable"))
        {
            return true;
        }
        else if (!licence.hasFeature("gps_location")
                && settings.getBoolean("use_gps_device"))
        {
            // GPS is judged by the value of use_gps_device, not by its presence. A value of false
            // therefore passes even without the gps_location feature.
            return true;
        }
        else if (!licence.hasFeature("start_stop_archiving")
                && settings.has("archiving"))
        {
            // Sending the archiving key at all requires start_stop_archiving.
            return true;
        }

        return false;
    }
}
