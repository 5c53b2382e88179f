/*
 * Full PTZ feature whose support uses the same stream-to-profile PTZ check as BasicPTZFeature.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class FullPTZFeature extends LicenceAwareFeature
{
	public FullPTZFeature( Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities, int stream, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "full_ptz" );

		this.supported = BasicPTZFeature.isPTZSupported(settings, capabilities, stream);
		// This is the bitwise AND of the two permission values, so both must share a set bit; for
		// example, 1 and 0 give 0.
		this.permitted = bitmask.apply(Permission.PermissionType.USE_VIRTUAL_PTZ)
				& bitmask.apply(Permission.PermissionType.PTZ_SET_PRESET);
	}

}
