package com.fennoza.server.firmware;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/* Represents the list of supported encoders for the firmware update service
 */
public class SupportedEncoders
{
    /**
     * Read and written as the JSON key supported_encoders through the annotated getter. It stays
     * null when that key is absent.
     */
    private Set<String> supportedEncoders;

    /**
	 * @return the supportedEncoders
	 */
    @JsonProperty("supported_encoders")
	public Set<String> getSupportedEncoders()
	{
		return supportedEncoders;
	}

	/**
	 * @param supportedEncoders the supportedEncoders to set
	 */
	public void setSupportedEncoders(Set<String> supportedEncoders)
	{
		this.supportedEncoders = supportedEncoders;
	}
}
