/*
 * Deep sleep feature, supported when capabilities report deep sleep. Failing that, it is supported
 * when the encoder's stored DeepSleep setting has a sleep time above zero. Permission comes from
 * EDIT_ENCODER_SLEEP_STATE.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.DeepSleep;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public class DeepSleepFeature extends LicenceAwareFeature
{
	public DeepSleepFeature( Licence licence, UUID encoderID, Optional<EncoderCapabilities> capabilities, EncoderSettingsDAO encserDAO, Function<Permission.PermissionType, Integer> bitmask )
	{
		super(licence, "deep_sleep");

		supported = capabilities.map(EncoderCapabilities::getDeepSleep).orElse(false) ? 1 : 0;

		// also supported when a stored DeepSleep setting has a sleep time
		if( supported==0  )
		{
			// Only this one setting is fetched for this encoder, and only when the capability
			// check gave 0, so encoders that report deep sleep skip the lookup.
			EncoderSettingData settings = encserDAO.getSettings(encoderID, Collections.singletonList("DeepSleep") );
			if( settings!=null && settings.getFirstDataSetting( "DeepSleep" )!=null )
			{
				DeepSleep deepSleep = (DeepSleep) settings.getFirstDataSetting( "DeepSleep" );
				// A sleep time of 0 or less leaves the feature unsupported.
				if( deepSleep!=null && deepSleep.getSleepTime()>0  )
				{
					supported = 1;
				}
			}
		}

		permitted = bitmask.apply(Permission.PermissionType.EDIT_ENCODER_SLEEP_STATE);
	}

}
