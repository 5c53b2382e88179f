/*
 * PTZ goto-preset feature whose support uses the shared BasicPTZFeature check. It needs the PTZ
 * capability and a PTZ-enabled camera profile for the stream's video input, and its permission
 * comes from PTZ_GOTO_PRESET.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class PTZGotoPresetFeature extends LicenceAwareFeature
{
	public PTZGotoPresetFeature(Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities, int stream, Function<Permission.PermissionType, Integer> bitmask)
	{
		super(licence, "ptz_goto_preset");

		this.supported = BasicPTZFeature.isPTZSupported(settings, capabilities, stream);

		this.permitted = bitmask.apply(Permission.PermissionType.PTZ_GOTO_PRESET);
	}
}
