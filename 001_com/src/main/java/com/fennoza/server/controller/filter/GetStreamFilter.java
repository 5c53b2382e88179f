/*
 * Rejects get_stream requests when the requested stream's owner is not licensed for that kind of
 * stream. handleFilter parses the command only for a case-insensitive get_stream name. block
 * resolves the stream through the StreamLookup singleton to its owner, checks the owner's licence
 * assignment and class, then matches the stream-name suffix against licence features. A block or a
 * parse failure both end in CameraLicenceException, and other commands pass untouched.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.GetStream;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.protocol.id.StreamID;

public class GetStreamFilter extends ControlSessionServerMessageFilter {
	@Override
	public void handleFilter(Message msg, LicenceManager licences) {
		try {
			// The && short-circuits, so createCommand and the cast to GetStream run only for
			// get_stream messages.
			if ((msg.getCommandName().equalsIgnoreCase("get_stream"))
					&& (block((GetStream) msg.createCommand(), licences))) {
				throw new CameraLicenceException();
			}
		} catch (ParseException pe) {
            pe.printStackTrace();
			throw new CameraLicenceException();
		}
	}

	// Returns true when the owner's licence does not allow the requested stream
	private boolean block(GetStream cmd, LicenceManager licences) {
        StreamLookup sl = StreamLookup.instance();
        StreamID sid = sl.getStreamID(cmd.getStreamName());
        // A stream name the lookup does not know is blocked.
        if (sid == null) return true;

        String name = sid.getOwner().getName();
        Licence l = licences.getAssignmentByName(name);
        boolean mismatched = licences.isClassMismatched(name);

        // A class mismatch blocks even when a licence is assigned to the owner.
        if (mismatched || l == null || l.getEdition().getLicenceClass() == LicenceClass.UNLICENSED) return true;

        String streamName = cmd.getStreamName();
        if (streamName == null || streamName.isEmpty()) return true;

        // Each suffix needs its own feature, so "cam1-hires" needs full_resolution; a name ending
        // in none of these suffixes is allowed once the licence checks above pass.
        if (streamName.endsWith("-hires") && !l.hasFeature("full_resolution")) return true;

        if (streamName.endsWith("-archive") && !l.hasFeature("archive_download")) return true;

        if ((streamName.endsWith("-ippassthru0") || streamName.endsWith("-ippassthru1")
                || streamName.endsWith("-ippassthru2") || streamName.endsWith("-ippassthru3"))
                && !l.hasFeature("secure_connect"))
            return true;

        if (streamName.endsWith("-goptransfer") && !l.hasFeature("gop_download")) return true;

        return false;
    }
}
