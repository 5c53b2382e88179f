package com.fennoza.utils.configuration;

import org.apache.commons.lang3.StringUtils;

// Assumes we only need a single key for the setting: equality only considers the setting name,
// ignoring parent and id.
public final class SettingNodeSimpleKey extends SettingNode {

	public SettingNodeSimpleKey(String setting) {
		super(setting);
	}
	
	/**
	 * Matches any SettingNode by name alone. A plain SettingNode compared against this one still
	 * checks parent and id.
	 */
	@Override
	public boolean equals(Object arg0) {
		if (arg0 instanceof SettingNode) {
			return (StringUtils.equals(m_setting, ((SettingNode) arg0).m_setting));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return m_setting.hashCode();
	}
}
