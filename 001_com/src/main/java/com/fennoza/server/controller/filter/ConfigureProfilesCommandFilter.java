/*
 * Checks configure_profiles commands by parsing them and testing every connection profile against
 * the session licence. A profile is rejected if its frame size is too tall or unknown, if its
 * frame step is too small, or if it enables audio without the audio feature. Any rejection, or a
 * failure to parse, throws CameraLicenceException and ends the filter chain.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.ConfigureProfiles;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.webservices.rest.EncoderProfileUtils;

/**
 * This default implementation is used to check that features are license checked first for the configure
 * profiles command
 */
public class ConfigureProfilesCommandFilter extends ControlSessionEncoderMessageFilter
{

    @Override
    public void handleFilter(Message message, ControlSession session)
    {
        try
        {
            if (message.getCommandName().equalsIgnoreCase("configure_profiles"))
            {
                ConfigureProfiles cp_cmd = (ConfigureProfiles) message.createCommand();

                if (block(cp_cmd, session))
                {
                    throw new CameraLicenceException();
                }
            }
        }
        catch (ParseException ex)
        {
            // A message that cannot be parsed is rejected just as a licence failure is, after its
            // stack trace is printed.
            ex.printStackTrace();
            throw new CameraLicenceException();
        }
    }

    private boolean block(ConfigureProfiles cmd, ControlSession session)
    {
        Licence licence;
        if ((licence = session.getLicence()) == null
                || licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED
                || !session.isLicenceChecked())
        {
            return true;
        }
        else
        {
            // Every profile must pass; the first failing profile returns true. An empty profile
            // list passes once the licence checks above succeed.
            for (ConnectionProfile profile : cmd.getProfiles())
            {
                // -200 marks a profile value that was not set
                if (profile.getDims() != -200)
                {
                    int height = EncoderProfileUtils.getHeight(profile.getDims());
                    // A height of -1 from getHeight is rejected, as is any height above the
                    // licence maximum. For example, with a maximum of 480, dims giving a height of
                    // 720 blocks.
                    if (height == -1 || height > licence.getMaxHeight())
                    {
                        return true;
                    }
                }
                if (profile.getFrameStep() != -200)
                {
                    // A frame step below the licence minimum blocks. For example, with a minimum
                    // of 2, a step of 1 is rejected and a step of 2 passes.
                    if (profile.getFrameStep() < licence.getMinFrameStep())
                    {
                        return true;
                    }
                }
                // Without the audio feature, any use_audio that is set and nonzero blocks.
                if (!licence.hasFeature("audio")
                        && profile.use_audio != -200
                        && profile.use_audio != 0)
                {
                    return true;
                }
            }
        }

        return false;
    }
}
