/*
 * Version 2 area-of-interest feature, supported only when the encoder reports AOI version 2.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class AOIV2Feature extends AOIFeature
{
	public AOIV2Feature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, capabilities, bitmask);
		// The licence fields were already computed in the base constructor under
		// "area_of_interest"; only the published name changes here.
		name = "aoi_v2";
	}

	@Override
	public int getRequiredVersion()
	{
		return 2;
	}
}
