/*
 * PTZ tours feature, supported when capabilities report PTZ tours. It takes PTZ_SET_PRESET as its
 * permission, the same value that FullPTZFeature also requires.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class PTZToursFeature extends LicenceAwareFeature
{
	public PTZToursFeature(Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask)
	{
		super(licence, "ptz_tours");

		this.supported = capabilities.map(EncoderCapabilities::getPTZTours).orElse(false) ? 1 : 0;
		this.permitted = bitmask.apply(Permission.PermissionType.PTZ_SET_PRESET);
	} 
}
