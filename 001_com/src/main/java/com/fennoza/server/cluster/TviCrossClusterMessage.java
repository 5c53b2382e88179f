/*
 * Mutable bean carrying a command text and the session id it targets; sessionId stays 0 until it
 * is set.
 */
package com.fennoza.server.cluster;

public class TviCrossClusterMessage
{
	private String cmdText;
	private int sessionId;

	public String getCmdText()
	{
		return cmdText;
	}

	public void setCmdText(String cmdText)
	{
		this.cmdText = cmdText;
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(int sessionId)
	{
		this.sessionId = sessionId;
	}
}
