/*
 * Full resolution feature, supported when capabilities are present and report full resolution,
 * otherwise 0; permitted according to the FULL_REZ permission value.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class FullResFeature extends LicenceAwareFeature
{
	public FullResFeature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "full_resolution");

		this.supported = capabilities.map(capab -> capab.getFullRes() ? 1 : 0).orElse(0);
		this.permitted = bitmask.apply(Permission.PermissionType.FULL_REZ);
	}
}
