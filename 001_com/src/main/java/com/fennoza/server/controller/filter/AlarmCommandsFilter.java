/*
 * Rejects the get_alarm_rules and set_alarm_rules commands, matched case-insensitively, unless the
 * session's licence grants alarm rules. As a link in the encoder message filter chain, it lets
 * every other command through untouched. For a blocked command it throws CameraLicenceException,
 * which must be unchecked because handleFilter declares no exceptions, and which ends the chain
 * before any successor runs.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;

/**
 * This default implementation is used to check that alarm rule features are license checked first.
 */
public class AlarmCommandsFilter extends ControlSessionEncoderMessageFilter
{

    @Override
    public void handleFilter(Message msg, ControlSession session)
    {
        if (msg.getCommandName().equalsIgnoreCase("get_alarm_rules") ||
                msg.getCommandName().equalsIgnoreCase("set_alarm_rules"))
        {
            if (block(session))
            {
                throw new CameraLicenceException();
            }
        }
    }

    private boolean block(ControlSession session)
    {
        Licence licence;
        // Checks run in order: a null licence short-circuits before getEdition is called. An
        // unlicensed class or an unchecked session licence also blocks, and only then is
        // alarm_rules looked up.
        if ((licence = session.getLicence()) == null
                || licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED
                || !session.isLicenceChecked())
        {
            return true;
        }
        else if (!licence.hasFeature("alarm_rules"))
        {
            return true;
        }

        return false;
    }
}
