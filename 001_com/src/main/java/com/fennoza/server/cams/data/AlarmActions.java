/*
 * Wraps a list of alarm actions so it serializes as an object with a single "actions" key.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AlarmActions {

	private List<AlarmAction> m_actions;

	/**
	 * No-argument constructor for Jackson; it is not public.
	 */
	AlarmActions() {

	}

	public AlarmActions(List<AlarmAction> actions) {
		this.m_actions = actions;
	}

	@JsonProperty("actions")
	public List<AlarmAction> getActions() {
		return m_actions;
	}

	public void setActions(List<AlarmAction> m_options) {
		this.m_actions = m_options;
	}

}
