/*
 * Adds a viewer count to a stream, built either from JSON or by copying an existing EVStream. The
 * inherited equals and hashCode ignore viewers, so two instances that differ only in count compare
 * equal.
 */
package com.fennoza.server.streams;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class EnhancedEVStream extends EVStream {
	
	private long viewers;

	@JsonCreator
	public EnhancedEVStream(
			@JsonProperty("index") int index,
			@JsonProperty("streamId") UUID streamId,
			@JsonProperty("encoderId") UUID encoderId,
			@JsonProperty("name") String name,
			@JsonProperty("enabled") Boolean enabled,
			@JsonProperty("viewers") long viewers) {
		super(index,streamId,encoderId,name,enabled);
		this.viewers = viewers;
	}
	
	public EnhancedEVStream(long viewers, EVStream stream) {
		super(stream);
		this.viewers = viewers;
	}

	public long getViewers() {
		return viewers;
	}

}
