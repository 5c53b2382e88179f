/*
 * A plain bean summarizing alarm capabilities: rule limits, the supported alarm types and whether
 * a minimum activation time is supported. The fields stay at 0, null and false until their setters
 * are called, and the class has no Jackson annotations.
 */
package com.fennoza.server.cams.data;

import java.util.List;

public class SupportedAlarmsInfo {

    private int maxRules;
    
    private int maxRuleElements;

	private List<SupportedAlarmType> alarmTypes;
	
	private boolean minimumActivationTimeSupported;
	
	public void setMaxRules(int maxRules) {
		this.maxRules = maxRules;
	}

	public int getMaxRules() {
		return maxRules;
	}
	
	public void setMaxRuleElements(int maxRuleElements) {
		this.maxRuleElements = maxRuleElements;
	}

	public int getMaxRuleElements() {
		return maxRuleElements;
	}

	/**
	 * The list is stored by reference, not copied.
	 */
	public void setAlarmTypes(List<SupportedAlarmType> alarms) {
		this.alarmTypes = alarms;
	}

	public List<SupportedAlarmType> getAlarmTypes() {
		return alarmTypes;
	}
	
	public void setMinimumActivationTimeSupported(boolean supported){
		minimumActivationTimeSupported = supported;
	}
	
	public boolean getMinimumActivationTimeSupported(){
		return minimumActivationTimeSupported;
	}
		
}
