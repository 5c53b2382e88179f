package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Json object that holds the encoder name
 *
 */
public class EncodersWithContactTriggers {

	private String encoderName;

	@JsonProperty
	public String getEncoderName() {
		return encoderName;
	}

	public void setEncoderName(String encoderName) {
		this.encoderName = encoderName;
	}

}
