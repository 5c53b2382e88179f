/*
 * Wraps a list of encoder names so it serializes as an object with a single "encoders" key.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Encoders {

	private List<String> m_encoders;

	Encoders() {

	}

	public Encoders(List<String> encoders) {
		this.m_encoders = encoders;
	}

	@JsonProperty("encoders")
	public List<String> getEncoders() {
		return m_encoders;
	}

	public void setEncoders(List<String> encoders) {
		this.m_encoders = encoders;
	}

}
