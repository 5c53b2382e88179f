package com.fennoza.server.maintenance.events;

import com.fennoza.server.BootstrapDatabase;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.EventObject;

/**
 * An instance of this listens on the scheduled thread responsible for database backups. It runs the backup on a new
 * thread and then schedules the next one.
 */
public class PostgresBackupEventListener implements EventTimerTaskListener {
	@Override
	public void addEvent(final EventObject event) {
		// The backup runs on its own thread so the timer thread is not held up while it runs.
		new Thread() {
			@Override
			public void run() {
                Slf4jLoggerManager.getSystemLogger().info("Starting Postgres database backup...");
                BootstrapDatabase.nativePostgresBackup();
                Slf4jLoggerManager.getSystemLogger().info("Postgres database backup complete");
                // Rescheduling only after the backup call returns, on this thread, is what turns
                // the one-off timer event into a nightly chain.
                PostgresBackupScheduler.schedule();
			}
		}.start();
	}
}
