/*
 * Audio settings feature, supported only when capabilities are present and report audio settings,
 * else 0. Its permission comes from the MODIFY_AUDIO_PARAMETERS value.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class AudioSettingsFeature extends LicenceAwareFeature
{
	public AudioSettingsFeature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "audio_settings");

		this.supported = capabilities.map(EncoderCapabilities::getAudioSettings).orElse(false) ? 1 : 0;
		this.permitted = bitmask.apply(Permission.PermissionType.MODIFY_AUDIO_PARAMETERS);
	}
}
