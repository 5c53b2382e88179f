/*
 * Rejects list_archive and list_archive_files, matched case-insensitively, unless the session
 * holds a checked licence granting archive_download. It throws CameraLicenceException out of the
 * chain when blocked and passes every other command on to the successor filter.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;

/**
 * This default implementation is used to check that archive download features are license checked first.
 */
public class ArchiveDownloadCommandsFilter extends ControlSessionEncoderMessageFilter
{

    @Override
    public void handleFilter(Message msg, ControlSession session)
    {
        // ArchivePlaybackCommandsFilter also matches list_archive, so in a chain holding both
        // filters that command needs both archive_download and view_archive.
        if (msg.getCommandName().equalsIgnoreCase("list_archive") ||
                msg.getCommandName().equalsIgnoreCase("list_archive_files"))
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
        // A null licence short-circuits before getEdition is reached. For example, a checked,
        // licensed session whose licence lacks archive_download still returns true.
        if ((licence = session.getLicence()) == null
                || licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED
                || !session.isLicenceChecked())
        {
            return true;
        }
        else if (!licence.hasFeature("archive_download"))
        {
            return true;
        }

        return false;
    }
}
