/*
 * Reuses StartArchivePlayback's message and reply handling under its own command name, and
 * requires permission to view archive content.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;

@PermissionRequired(list = Permission.PermissionType.VIEW_ARCHIVE_CONTENT)
public class SetArchivePlaybackPos extends StartArchivePlayback
{
	public SetArchivePlaybackPos()
	{
	}

	@Override
	public String getMessagePurpose()
	{
		return "Setting Archive Playback Position";
	}

	@Override
	public String getCommandName()
	{
		return "set_archive_playback_pos";
	}	
}
