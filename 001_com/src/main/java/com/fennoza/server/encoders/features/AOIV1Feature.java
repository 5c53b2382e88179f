/*
 * Version 1 area-of-interest feature, supported only when the encoder's reported AOI version is 1,
 * and published under the same name used for its licence lookup.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class AOIV1Feature extends AOIFeature
{
	public AOIV1Feature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, capabilities, bitmask);
		name = "area_of_interest";
	}

	@Override
	public int getRequiredVersion()
	{
		return 1;
	}
}
