package com.fennoza.server.configuration.encoder.alarms;

/**
 * Exception to notify user of issue with communicating rules with device
 * 
 */

@SuppressWarnings("serial")
public class AlarmConfigurationException extends Exception {

	/**
	 * Possible reason for failure to occur.
	 */
	public enum Reason {
		UNKNOWN_NOTIFICATION_TYPE,
		UNKNOWN_EVENT_TYPE,
		BAD_PARAMETER, 
		MISSING_PARAMETER,
		SERIALISATION_FAILED,
		DOCUMENT_RETRIEVAL_FAILED,
		UNKNOWN_RULE,
		EXCEEDS_CAPACITY,
		RESERVED_CHARACTER_USED
	}
	
	private Reason reason;
	private String decription;

	/**
	 * Constructor 
	 * @param reason
	 */
	public AlarmConfigurationException(AlarmConfigurationException.Reason reason) {
		// The message is the reason's name in lower case, so EXCEEDS_CAPACITY gives
		// "exceeds_capacity".
		super(reason.name().toLowerCase());
		this.reason = reason;
	}
	/**
	 * The message is still the reason name only; the description is held separately.
	 */
	public AlarmConfigurationException(AlarmConfigurationException.Reason reason, String decription) {
		super(reason.name().toLowerCase());
		this.reason = reason;
		this.decription = decription;
	}
	
	/**
	 * The cause is kept for the stack trace, while the message stays the lower-case reason name.
	 */
	public AlarmConfigurationException(AlarmConfigurationException.Reason reason, Throwable ex) {
		super(reason.name().toLowerCase(), ex);
		this.reason = reason;
	}
	
	/**
	 * gets reason for failure
	 * @return reason for failure to occur.
	 */
	public Reason getReason() {
		return reason;
	}
	
	public void setReason(Reason reason) {
		this.reason = reason;
	}

}
