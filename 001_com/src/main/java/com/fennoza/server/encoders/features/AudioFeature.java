/*
 * Audio feature, supported when the encoder's capabilities report audio support; absent
 * capabilities give 0. It is gated by VIEW_STREAM, the same permission as viewing the stream
 * itself.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

// only a basic view audio feature
public class AudioFeature extends LicenceAwareFeature
{
	public AudioFeature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "audio");

		this.supported = capabilities.map(EncoderCapabilities::getAudioSupported).orElse(false) ? 1 : 0;
		this.permitted = bitmask.apply(Permission.PermissionType.VIEW_STREAM);
	}
}
