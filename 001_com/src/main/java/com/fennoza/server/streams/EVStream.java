/*
 * Holds an immutable description of one stream, and Jackson creates it from JSON through the
 * annotated constructor. Unknown JSON fields are ignored, and empty values are left out when it is
 * written. Each with* method returns a new instance with one field changed and leaves the receiver
 * as it was. Equality and the hash code cover all five fields.
 */
package com.fennoza.server.streams;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EVStream {
	
	/**
	 * Can be null when the JSON has no "index"; getIndex reports that case as -1.
	 */
	private final Integer index;
	private final UUID streamId;
	private final UUID encoderId;
	private final String name;
	private final Boolean enabled;
	
	@JsonCreator
	public EVStream(
			@JsonProperty("index") Integer index,
			@JsonProperty("streamId") UUID streamId,
			@JsonProperty("encoderId") UUID encoderId,
			@JsonProperty("name") String name,
			@JsonProperty("enabled") Boolean enabled) {
		this.index = index;
		this.streamId = streamId;
		this.encoderId = encoderId;
		this.name = name;
		this.enabled = enabled;
	}
	
	/**
	 * Sets -1 as the index, the same value getIndex returns for a null index.
	 */
	public EVStream(UUID streamId, UUID encoderId, String name, Boolean enabled) {
		this(-1,streamId,encoderId,name,enabled);
	}
	
	public EVStream(EVStream other) {
		this.index = other.index;
		this.streamId = other.streamId;
		this.encoderId = other.encoderId;
		this.name = other.name;
		this.enabled = other.enabled;
	}
	
	public EVStream withIndex(int index) {
		return new EVStream(index,streamId,encoderId,name,enabled);
	}
	
	public EVStream withStreamId(UUID streamId) {
		return new EVStream(index,streamId,encoderId,name,enabled);
	}
	
	public EVStream withEnabled(boolean enabled) {
		return new EVStream(index,streamId,encoderId,name,enabled);
	}
	
	public EVStream withName(String name) {
		return new EVStream(index,streamId,encoderId,name,enabled);
	}
	
	public EVStream withEncoderId(UUID encoderId) {
		return new EVStream(index,streamId,encoderId,name,enabled);
	}

	public UUID getStreamId() {
		return streamId;
	}

	public UUID getEncoderId() {
		return encoderId;
	}

	public String getName() {
		return name;
	}

	public Boolean getEnabled() {
		return enabled;
	}
	
	/**
	 * A null index, for example from JSON without "index", reads as -1 here.
	 */
	public int getIndex() {
		if (index == null)
			return -1;
		return index;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact class check means an EVStream never equals an EnhancedEVStream, even when all
		// five fields match.
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;
		EVStream rhs = (EVStream) obj;
		// Compares the raw index field, so a stream with a null index and one with -1 are not
		// equal, even though getIndex returns -1 for both.
		return new EqualsBuilder()
				.append(index, rhs.index)
				.append(streamId, rhs.streamId)
				.append(encoderId, rhs.encoderId)
				.append(name, rhs.name)
				.append(enabled, rhs.enabled)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal streams always get equal hash
		// codes.
		return new HashCodeBuilder(17, 37)
				.append(index)
				.append(streamId)
				.append(encoderId)
				.append(name)
				.append(enabled)
				.toHashCode();
	}

}
