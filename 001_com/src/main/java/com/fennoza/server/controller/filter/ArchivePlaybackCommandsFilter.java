/*
 * Guards the archive playback commands, listing and recording listing behind the view_archive
 * licence feature. Command names are compared case-insensitively. A match on a session without a
 * checked, non-unlicensed licence granting that feature throws CameraLicenceException, which stops
 * the filter chain. Unmatched commands pass straight through.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;

/**
 * This default implementation is used to check that archive browse and playback features are license checked first.
 */
public class ArchivePlaybackCommandsFilter extends ControlSessionEncoderMessageFilter
{

    @Override
    public void handleFilter(Message msg, ControlSession session)
    {
        // list_archive is also matched by ArchiveDownloadCommandsFilter, and list_recordings by
        // GOPTransferCommandsFilter. In a chain holding those filters, these commands must satisfy
        // each filter's feature.
        if (msg.getCommandName().equalsIgnoreCase("start_archive_playback") ||
                msg.getCommandName().equalsIgnoreCase("stop_archive_playback") ||
                msg.getCommandName().equalsIgnoreCase("set_archive_playback_pos") ||
                msg.getCommandName().equalsIgnoreCase("set_archive_playback_speed") ||
                msg.getCommandName().equalsIgnoreCase("list_archive") ||
                msg.getCommandName().equalsIgnoreCase("list_recordings"))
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
        // The order matters: the null test guards the getEdition call. For example, a checked
        // licence without view_archive blocks start_archive_playback.
        if ((licence = session.getLicence()) == null
                || licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED
                || !session.isLicenceChecked())
        {
            return true;
        }
        else if (!licence.hasFeature("view_archive"))
        {
            return true;
        }

        return false;
    }
}
