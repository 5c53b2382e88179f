package com.fennoza.server.maintenance.events;

import java.util.EventObject;

/**
 * A Postgres backup event instance is a trigger for a backup of Postgres data files in the clustered application.
 */
public class PostgresBackupEvent extends EventObject {

	/**
	 * Constructs a new {@code EventObject} after which we can backup the database.
	 *
	 * @param source The object on which the Event initially occurred.
	 * @throws IllegalArgumentException if source is null.
	 */
	public PostgresBackupEvent(Object source) {
		// The source must be non-null; the scheduler passes the timer manager.
		super(source);
	}

}
