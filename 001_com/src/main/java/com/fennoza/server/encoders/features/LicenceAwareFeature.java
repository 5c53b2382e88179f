/*
 * Base for licence-checked features. The given name decides both whether a licence is required,
 * through the supported-features list, and whether this licence holds the feature.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.configuration.Feature;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.SupportedFeatures;

public class LicenceAwareFeature extends Feature
{
	public LicenceAwareFeature( Licence licence, String name )
	{
		this.name = name;
		this.licence_required = SupportedFeatures.getFeatures().contains(name) ? 1 : 0;
		this.licensed = licence.hasFeature(name) ? 1 : 0;
	}
}
