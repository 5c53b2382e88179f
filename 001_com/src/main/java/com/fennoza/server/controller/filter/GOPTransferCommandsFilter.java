/*
 * Gates recording listing and the GOP transfer and read commands, matched case-insensitively,
 * behind the gop_download licence feature. When the session's licence is missing, unlicensed,
 * unchecked or lacks that feature, it throws CameraLicenceException, halting the chain. Unmatched
 * commands continue to the successor.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;

/**
 * This default implementation is used to check that gop transfer features are license checked first.
 */
public class GOPTransferCommandsFilter extends ControlSessionEncoderMessageFilter
{

    @Override
    public void handleFilter(Message msg, ControlSession session)
    {
        // list_recordings is also matched by ArchivePlaybackCommandsFilter. In a chain holding
        // both filters, it needs both gop_download and view_archive.
        if (msg.getCommandName().equalsIgnoreCase("list_recordings") ||
                msg.getCommandName().equalsIgnoreCase("request_gop_transfer") ||
                msg.getCommandName().equalsIgnoreCase("cancel_gop_transfer") ||
                msg.getCommandName().equalsIgnoreCase("read_gop") ||
                msg.getCommandName().equalsIgnoreCase("abort_gop_read"))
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
        // The null test runs first so that getEdition is not reached on a missing licence. For
        // example, a checked licence without gop_download blocks read_gop.
        if ((licence = session.getLicence()) == null
                || licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED
                || !session.isLicenceChecked())
        {
            return true;
        }
        else if (!licence.hasFeature("gop_download"))
        {
            return true;
        }

        return false;
    }
}
