/*
 * GPS location feature, supported only when isGPSEnabled holds and gated by VIEW_STREAM.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class GPSFeature extends LicenceAwareFeature
{
	public GPSFeature( Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "gps_location");

		this.supported = isGPSEnabled(settings, capabilities) ? 1 : 0;
		this.permitted = bitmask.apply(Permission.PermissionType.VIEW_STREAM);
	}

	/**
	 * True only when all three hold: the GPS capability is reported, the location setting is
	 * missing or empty, and use_gps_device is true. A non-empty location makes it false even when
	 * use_gps_device is true.
	 */
	static public boolean isGPSEnabled(EncoderSettings settings, Optional<EncoderCapabilities> capabilities)
	{
		// GPS only counts when no fixed location is set and the GPS device is in use
		if( capabilities.map(EncoderCapabilities::getGPS).orElse(false) && ( !settings.has("location") || settings.get("location").isEmpty() ) )
			if (settings.getBoolean("use_gps_device"))
				return true;

		return false;

	}

}
