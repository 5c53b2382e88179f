/*
 * Mobile profile feature, supported when the encoder's available_profiles setting names more than
 * one comma-separated profile. Its permission comes from EDIT_CONNECTION_PROFILES.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.licensing.Licence;

import java.util.function.Function;

public class MobileProfileFeature extends LicenceAwareFeature {

	public MobileProfileFeature(Licence licence, EncoderSettings settings,
			Function<Permission.PermissionType, Integer> bitmask ) {
		
		super(licence, "mobile_profile");
		
		this.supported = 0;
		
		if (settings.has("available_profiles")) {
			// "a,b" gives two entries and so support, while "a" or "a," gives one, since split
			// drops trailing empty strings.
			String[] profiles = settings.get("available_profiles").split(",");
			if (profiles.length>1) {
				this.supported = 1;
			}
		}
		
		this.permitted = bitmask.apply(Permission.PermissionType.EDIT_CONNECTION_PROFILES);
		
	}

}
