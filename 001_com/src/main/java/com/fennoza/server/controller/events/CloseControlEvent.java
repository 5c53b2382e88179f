package com.fennoza.server.controller.events;

import java.util.EventObject;

/**
 * Event generated when an operator has closed a control component or control session.
 */
public class CloseControlEvent extends EventObject
{
	/** The reason the session/control is closed. */
	public final String reason;
	/** Hint passed along with the close. */
	public final String move_hint;
	
	/**
	 * Creates a new event that a control has been/will be closed.
	 * @param source the control id or session id
	 * @param reason the reason the control/session will be closed
	 * @param move an optional hint passed along with the close
	 */
	public CloseControlEvent(Object source, String reason, String move)
	{
		// EventObject throws IllegalArgumentException on a null source, so a control or session id
		// must be given.
		super(source);
		// Reason and move_hint are stored as given and may be null.
		this.reason = reason;
		this.move_hint = move;
	}
}
