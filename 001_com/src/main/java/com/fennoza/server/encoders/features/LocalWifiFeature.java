/*
 * Local Wi-Fi feature, supported when capabilities are present and report local Wi-Fi support,
 * else 0. Its permission comes from EDIT_LOCAL_WIFI_SETTINGS.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Optional;
import java.util.function.Function;

public class LocalWifiFeature extends LicenceAwareFeature
{
	public LocalWifiFeature( Licence licence, Optional<EncoderCapabilities> capabilities, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "local_wifi" );
		
		this.supported = capabilities.map(EncoderCapabilities::getLocalWifiSupported).orElse(false) ? 1 : 0;
		
		this.permitted = bitmask.apply(Permission.PermissionType.EDIT_LOCAL_WIFI_SETTINGS);
	}
	
}
