/*
 * One selectable value of an alarm parameter, with a display name, the value string, any
 * sub-parameters it brings with it and an enabled flag.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Null fields and an empty parameter list are left out of the output.
 */
@JsonInclude(Include.NON_EMPTY)
public class AlarmParamValue {
	private String name;
	private String value;
	private List<AlarmParam> parameters;
	private boolean enabled;

	/**
	 * Sets enabled to true so that input without an "enabled" key yields an enabled value.
	 */
	public AlarmParamValue() {
		this.enabled = true;
	}

	public AlarmParamValue(String name, String value, boolean enabled) {
		this(name, value, Collections.emptyList(), enabled);
	}

	public AlarmParamValue(String name, String value) {
		this(name, value, Collections.emptyList());
	}

	public AlarmParamValue(String name, String value, AlarmParam parameter) {
		this(name, value, Collections.singletonList(parameter));
	}

	public AlarmParamValue(String name, String value, List<AlarmParam> parameters) {
		this(name, value, parameters, true);
	}

	/**
	 * Every other constructor ends here. Unless given, parameters default to an immutable empty
	 * list and enabled to true, so new AlarmParamValue("Low", "1") has no sub-parameters and is
	 * enabled.
	 */
	public AlarmParamValue(String name, String value, List<AlarmParam> parameters, boolean enabled) {
		this.name = name;
		this.value = value;
		this.parameters = parameters;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public List<AlarmParam> getParameters() {
		return parameters;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setParameters(List<AlarmParam> parameters) {
		this.parameters = parameters;
	}

	@JsonProperty(defaultValue = "true")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
