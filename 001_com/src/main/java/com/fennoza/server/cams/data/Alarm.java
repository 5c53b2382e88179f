/*
 * Immutable pair of an alarm value and its display name, which Jackson writes as "friendly_name"
 * then "alarm" in that fixed order.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({ "friendly_name", "alarm" })
public class Alarm {
	private String m_alarm;
	private String m_alarm_friendly_name;

	// The action arguments fill the alarm fields.
	public Alarm(String action, String action_friendly_name) {
		this.m_alarm = action;
		this.m_alarm_friendly_name = action_friendly_name;
	}

	@JsonProperty("alarm")
	public String getAction() {
		return m_alarm;
	}

	@JsonProperty("friendly_name")
	public String getAction_friendly_name() {
		return m_alarm_friendly_name;
	}
}
