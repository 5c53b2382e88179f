/*
 * Wraps a list of encoder-name objects for JSON and writes it under an "encoders" key rather than
 * the field's name. The output has the same shape as Encoders, but with objects in place of
 * strings.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Json object that holds a collection of EncodersWithContactTriggers objects
 *
 */
public class EncodersWithContactTriggersCollection {

	private List<EncodersWithContactTriggers> encodersWithContactTriggersCollection;

	@JsonProperty("encoders")
	public List<EncodersWithContactTriggers> getEncodersWithContactTriggersCollection() {
		return encodersWithContactTriggersCollection;
	}

	public void setEncodersWithContactTriggersCollection(
			List<EncodersWithContactTriggers> encodersWithContactTriggersCollection) {
		this.encodersWithContactTriggersCollection = encodersWithContactTriggersCollection;
	}

}
