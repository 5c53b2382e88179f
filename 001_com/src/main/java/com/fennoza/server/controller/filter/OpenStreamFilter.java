/*
 * Rejects open_stream requests the session's own licence does not cover, throwing
 * CameraLicenceException on a block or a parse failure. Unlike the get_stream check, it takes the
 * licence from the session rather than from a stream owner, and it also requires the session's
 * licence to have been checked.
 */
package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.OpenStream;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.utils.logger.Slf4jLoggerManager;

public class OpenStreamFilter extends ControlSessionEncoderMessageFilter{

	@Override
	public void handleFilter(Message msg, ControlSession session) {
		try{
			if(msg.getCommandName().equalsIgnoreCase("open_stream")){
				// The cast and block run only for open_stream names, matched case-insensitively.
				if(block((OpenStream)msg.createCommand(), session))
					throw new CameraLicenceException();
			}
		}catch(ParseException pe){
			pe.printStackTrace();
			throw new CameraLicenceException();
		}
	}

	// Returns true when the session's licence does not allow the requested stream
	private boolean block(OpenStream cmd, ControlSession session) {
        Licence l = session.getLicence();
        // A null licence, an UNLICENSED class or an unchecked session each block on their own.
        // Because of this guard, l is non-null in the hasFeature calls below.
        if (!(l != null && l.getEdition().getLicenceClass() != LicenceClass.UNLICENSED && session.isLicenceChecked())) {
            Slf4jLoggerManager.getSystemLogger().info("Blocking open due to licence {} session type={} checked={}", l, session.getClass().getName(), session.isLicenceChecked());
            return true;
        }

        String streamName = cmd.getStreamName();
        if(streamName == null || streamName.isEmpty()){
            Slf4jLoggerManager.getSystemLogger().info("Blocking open due to stream name {}", streamName);
            return true;
        }

        if(streamName.endsWith("-hires") && !l.hasFeature("full_resolution")) return true;

        if(streamName.endsWith("-archive") && !l.hasFeature("archive_download")) return true;

        if((streamName.endsWith("-ippassthru0") || streamName.endsWith("-ippassthru1") || streamName.endsWith("-ippassthru2") || streamName.endsWith("-ippassthru3")) && !l.hasFeature("secure_connect")) return true;

        // A name ending in none of the listed suffixes returns false and is allowed.
        return streamName.endsWith("-goptransfer") && !l.hasFeature("gop_download");
    }
}
