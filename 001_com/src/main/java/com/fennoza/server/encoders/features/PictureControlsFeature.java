/*
 * Picture controls feature, supported when capabilities are present and report picture controls,
 * otherwise 0. Its permission comes from MODIFY_COLOUR_CONTROLS.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class PictureControlsFeature extends LicenceAwareFeature
{
	public PictureControlsFeature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask)
	{
		super(licence, "picture_controls");

		this.supported = capabilities.map(capabs -> capabs.getPictureControls() ? 1 : 0).orElse(0);
		this.permitted = bitmask.apply(Permission.PermissionType.MODIFY_COLOUR_CONTROLS);
	}
}
