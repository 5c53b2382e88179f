/*
 * Base for the area-of-interest features. The constructor marks the feature supported only when
 * the encoder reports area-of-interest support at exactly the version a subclass asks for. Its
 * permission comes from the EDIT_AOI_SETTINGS value.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public abstract class AOIFeature extends LicenceAwareFeature
{
	public AOIFeature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "area_of_interest");
		// Absent capabilities give 0, and so does a reported AOI version that differs from
		// getRequiredVersion().
		this.supported = getSupported(capabilities);
		this.permitted = bitmask.apply(Permission.PermissionType.EDIT_AOI_SETTINGS);

	}

	public int getSupported(Optional<EncoderCapabilities> capabilities)
	{
		if (capabilities.isPresent())
			return capabilities.get().getAreaOfInterest() && capabilities.get().getAoiVersion() == getRequiredVersion() ? 1 : 0;

		return 0;
	}

	/**
	 * This is called from the base constructor before subclass fields are set, so overrides must
	 * return a constant.
	 */
	abstract public int getRequiredVersion();
}
