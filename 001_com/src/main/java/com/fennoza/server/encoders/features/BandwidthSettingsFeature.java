/*
 * Bandwidth settings feature whose support depends only on the capabilities argument being
 * non-null, so an empty Optional still counts as supported. Its permission comes from
 * MODIFY_STREAMING_BANDWIDTH.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class BandwidthSettingsFeature extends LicenceAwareFeature
{
	public BandwidthSettingsFeature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "bandwidth_settings" );
		
		// supported whenever capabilities are passed at all; there is no bandwidth settings capability
		this.supported = capabilities!=null ? 1 : 0; 
		this.permitted = bitmask.apply(Permission.PermissionType.MODIFY_STREAMING_BANDWIDTH);	
	}

}
