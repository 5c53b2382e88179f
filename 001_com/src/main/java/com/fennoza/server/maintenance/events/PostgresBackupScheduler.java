package com.fennoza.server.maintenance.events;

import com.fennoza.utils.events.TimerTaskManager;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Responsible for scheduling one-off database maintenance events that will result in a Postgres backup.
 */
public class PostgresBackupScheduler {

	/**
	 * Schedules the backup for the next midnight (00:00).
	 */
	public static void schedule() {
		// This first bit sets up a schedule for tomorrow morning ...
		ZonedDateTime now = ZonedDateTime.now();

		TimerTaskManager ttm = TimerTaskManagerFactory.instance();

		Instant firstRunDate = getNextInstant(now);

        ttm.scheduleEvent(new PostgresBackupEventListener(),
                new PostgresBackupEvent(ttm),
                Date.from(firstRunDate));
        // The time is logged as epoch seconds, not as a date.
        Slf4jLoggerManager.getSystemLogger().info("A database backup has been scheduled for {}", firstRunDate.getEpochSecond());
	}


	public static Instant getNextInstant(ZonedDateTime now) {
		// Capture tomorrows date with a zerod time
		LocalDateTime ldt = LocalDateTime.from(now.toLocalDate().atStartOfDay().plusDays(1));
       // The offset in effect now is applied to tomorrow's midnight. For example, a now at +01:00
       // gives the next day's 00:00 at +01:00.
       return ldt.toInstant(now.getOffset());
	}
}
