/*
 * Ground sensor feature, supported only when capabilities list at least one serial alarm and the
 * use_serialalarm_device setting is true. An absent capability or an empty list keeps it at 0.
 * Permission comes from MODIFY_LOCATION.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class GroundSensorFeature extends LicenceAwareFeature
{
	public GroundSensorFeature( Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "ground_sensors");
		
		this.supported = 0;

		if( capabilities.flatMap(EncoderCapabilities::getSerialAlarms).map( array -> array.length()>0 ).orElse( false ) )
		{
			if( settings.getBoolean("use_serialalarm_device") )
			{
				this.supported = 1;
			}
		}
		
		this.permitted = bitmask.apply(Permission.PermissionType.MODIFY_LOCATION );
	}

}
