/*
 * Describes one alarm category a device supports, together with its parameter list and an enabled
 * flag. The description and combinable flag are read from the category itself, so they always
 * match the type currently set.
 */
package com.fennoza.server.cams.data;

import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventCategory;

import java.util.List;

public class SupportedAlarmType {

	private SystemEventCategory type;

	private List<AlarmParam> parameters;
	
	private boolean enabled;
		
	/**
	 * The two-argument form enables the alarm type by default.
	 */
	public SupportedAlarmType(SystemEventCategory type, List<AlarmParam> parameters) {
		this(type, parameters, true);
	}
	
	public SupportedAlarmType(SystemEventCategory type, List<AlarmParam> parameters, boolean enabled) {
		this.type = type;
		this.parameters = parameters;
		this.enabled = enabled;
	}

	public SystemEventCategory getType() {
		return type;
	}

	public void setType(SystemEventCategory type) {
		this.type = type;
	}

	public List<AlarmParam> getParameters() {
		return parameters;
	}

	public void setParameters(List<AlarmParam> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Delegates to the category, so a null type, whether passed to the constructor or set through
	 * setType, makes this method and getCombinable throw NullPointerException.
	 */
	public String getDescription(){
		return type.getDescription();
	}
	
	public boolean getCombinable(){
		return type.getCombinable();
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
