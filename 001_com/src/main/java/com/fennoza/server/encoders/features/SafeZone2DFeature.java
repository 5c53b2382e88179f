/*
 * 2D safe zone feature, supported when capabilities report it and gated by EDIT_ANALYTICS. Its
 * licence count comes from the licence's SAFEZONE_2D extension.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceExtension;

import java.util.Optional;
import java.util.function.Function;

public class SafeZone2DFeature extends LicenceAwareFeature
{
	public SafeZone2DFeature(Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask)
	{
		super( licence, "safezone_2d" );
		
		this.supported = capabilities.map(EncoderCapabilities::getSupportsSafeZone2D).orElse(false) ? 1 : 0;
		this.permitted = bitmask.apply(Permission.PermissionType.EDIT_ANALYTICS);
		
		// Every extension is visited, so if several are SAFEZONE_2D the last one's count is kept;
		// with none, licence_count is not set here.
		licence.getExtensions().forEach( extension ->
		{
			if (extension.getExtension() == LicenceExtension.SAFEZONE_2D)
			{
				this.licence_count = extension.getCount();
			}
		});
	}
}
