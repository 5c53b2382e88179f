/*
 * Carries a snapshot of one firmware update for its listeners: which encoder and firmware it
 * concerns, the state moved from and to, upload progress and any error. Every field is filled
 * through a setter after construction, so a consumer sees null strings, zero numbers or false for
 * anything the producer did not set.
 */
package com.fennoza.server.firmware.persist;

import java.util.EventObject;
import java.util.UUID;

/**
 * An Event class to hold info about the firmware update in progress
 */
public class FirmwareStateEvent extends EventObject
{
	private String m_encoderName;

	/**
	 * Unlike the other fields, the UUID is left out of toString, so logged events identify the
	 * encoder only by name.
	 */
	private UUID encoderUuid;

	private String m_firmwareName;

	private String m_previousState;
	
	private String m_currentState;
	
	private int m_lastBlockRequested;

	private int m_maxUploadRate;

	/**
	 * Set by the producer; the class never derives it from the current state.
	 */
	private boolean m_terminalState;

	private String m_error;

	/**
	 * The source goes straight to EventObject, which throws IllegalArgumentException for null.
	 */
	public FirmwareStateEvent(Object o) {
		super(o);
	}

	public int getMaxUploadRate()
	{
		return m_maxUploadRate;
	}

	public void setMaxUploadRate(int maxUploadRate)
	{
		this.m_maxUploadRate = maxUploadRate;
	}

	public String getPreviousState()
	{
		return m_previousState;
	}

	public void setPreviousState(String previousState)
	{
		this.m_previousState = previousState;
	}

	public String getCurrentState()
	{
		return m_currentState;
	}

	public void setCurrentState(String currentState)
	{
		this.m_currentState = currentState;
	}

	public String getEncoderName()
	{
		return m_encoderName;
	}

	public void setEncoderName(String encoderName)
	{
		this.m_encoderName = encoderName;
	}

	public UUID getEncoderUuid()
	{
		return encoderUuid;
	}

	public void setEncoderUuid(UUID encoderUuid)
	{
		this.encoderUuid = encoderUuid;
	}

	public String getFirmwareName()
	{
		return m_firmwareName;
	}

	public void setFirmwareName(String firmwareName)
	{
		this.m_firmwareName = firmwareName;
	}

	public boolean isTerminalState()
	{
		return m_terminalState;
	}

	public void setTerminalState(boolean terminalState)
	{
		this.m_terminalState = terminalState;
	}

	public int getLastBlockRequested()
	{
		return m_lastBlockRequested;
	}

	public void setLastBlockRequested(int lastBlockRequested)
	{
		this.m_lastBlockRequested = lastBlockRequested;
	}

	public void setError(String m_error) { this.m_error = m_error; }
	public String getError() { return m_error; }

	@Override
	public String toString() {
		// Unset strings print as the text null rather than failing.
		return "FirmwareStateEvent{" +
				"m_encoderName='" + m_encoderName + '\'' +
				", m_firmwareName='" + m_firmwareName + '\'' +
				", m_previousState='" + m_previousState + '\'' +
				", m_currentState='" + m_currentState + '\'' +
				", m_lastBlockRequested=" + m_lastBlockRequested +
				", m_maxUploadRate=" + m_maxUploadRate +
				", m_terminalState=" + m_terminalState +
				", m_error='" + m_error + '\'' +
				'}';
	}
}
