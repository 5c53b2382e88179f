package com.fennoza.server.maintenance.events;

import com.fennoza.server.data.AppDataManager;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.events.TimerTaskManager;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.sql.SQLException;

/**
 * This is the counterpart to the {@link AccountMaintenanceEvent} class. It is responsible for setting up the related
 * scheduled tasks.
 *
 */
public class AccountMaintenanceScheduler {

    /**
     * This is compared case-insensitively.
     */
    public static final String START_TIME_CONFIG_ONSTART = "onstart";
    /**
     * Used with String.matches, so the whole value must be exactly two digits, a colon and two
     * digits. Ranges are not checked, and the lenient GregorianCalendar rolls "25:70" over to
     * 02:10 the next day.
     */
    public static final String START_TIME_CONFIG_HOUR_MINUTE_PATTERN = "\\d\\d:\\d\\d";

    /** The {@link TimerTaskManager} used to schedule the maintenance event. */
    private final TimerTaskManager m_ttm;

    /**
     * Creates an event scheduler for account maintenance.
     */
    public AccountMaintenanceScheduler(TimerTaskManager ttm) {
        m_ttm = ttm;
    }

    /**
     * Settings are read again on every call. The inactivity limit is passed on only to be logged.
     */
    public void schedule(EventTimerTaskListener listener) throws SQLException {
        // read the delay configurations and schedule the entry for the account maintenance event
        schedule(listener,
                AppDataManager.getInstance().getServerSettingsDB().getAccountInactivityLimit(),
                AppDataManager.getInstance().getServerSettingsDB().getAccountInactivityCheckStartTime(),
                AppDataManager.getInstance().getServerSettingsDB().getAccountMaintenanceInterval());
    }

    /**
     * Sets up the scheduled activity. The event is scheduled even if the inactivity period has not been set.
     */
    public void schedule(EventTimerTaskListener listener, int inactiveLimitInDays, String accountInactivityCheckStartTime, int accountInactivityInterval) {
        // log the inactivity period
        Slf4jLoggerManager.getSystemLogger().info("Account Maintenance Check inactivity period is: {} day(s)", inactiveLimitInDays);

        Date firstRun = parseStartTimeConfig(accountInactivityCheckStartTime);
        long interval = parseAccountMaintenanceInterval(accountInactivityInterval);

        // Schedule the recurring event (this is scheduled even if the inactivity limit is zero)
        m_ttm.scheduleEvent(listener, new AccountMaintenanceEvent(new Object()), firstRun, interval);
    }

    /**
     * Returns the interval between subsequent checks
     *
     * @param accountInactivityInterval The interval between subsequent checks, in days
     * @return The interval between consecutive checks, in milliseconds.
     */

    public long parseAccountMaintenanceInterval(int accountInactivityInterval) {
        // log the maintenance interval
        Slf4jLoggerManager.getSystemLogger().info("Account Maintenance Check will run at intervals of: {} day(s)", accountInactivityInterval);

        // For example, 7 days gives 604,800,000 ms, and 0 days gives 0 ms.
        return TimeUnit.DAYS.toMillis(accountInactivityInterval);
    }

    /**
     * Returns a {@link Date} instance that represents the time at which the user-account maintenance check should first
     * be run.
     *
     * @param accountInactivityCheckStartTime The time of the day at which the account maintenance check should first be
     *                                        preformed. This should be in "HH:mm" format, or {@value #START_TIME_CONFIG_ONSTART}. On any other
     *                                        invalid input midnight is scheduled.
     * @return a {@link Date} representing the time at which the first account maintenance check should be run.
     */
    public Date parseStartTimeConfig(String accountInactivityCheckStartTime) {
        Date startDate;

        if (START_TIME_CONFIG_ONSTART.equalsIgnoreCase(accountInactivityCheckStartTime)) {
            // if the value is "onstart" the maintenance should be run two minutes from now

            Calendar calendar = new GregorianCalendar();
            // The first run is two minutes after the time of this call.
            calendar.add(Calendar.MINUTE, 2);
            startDate = calendar.getTime();

        } else if (accountInactivityCheckStartTime.matches(START_TIME_CONFIG_HOUR_MINUTE_PATTERN)) {
            // if the value is of hours and minutes, it should first be run at that time today

            String[] array = accountInactivityCheckStartTime.split(":");

            // parseInt cannot fail here because the pattern already guarantees two digits on each
            // side.
            int hours = Integer.parseInt(array[0]);
            int minutes = Integer.parseInt(array[1]);

            // The date stays today, so a time earlier than now yields a first-run time in the
            // past.
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startDate = calendar.getTime();

        } else {
            // any other invalid input just goes to the next midnight

            Calendar calendar = new GregorianCalendar();
            // Truncating to 00:00 and then adding a day always gives the following midnight, even
            // when called at exactly 00:00:00.000. For example, 14:00 on one day gives 00:00 on
            // the next.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DATE, 1);
            startDate = calendar.getTime();
        }

        // log the first run time
        Slf4jLoggerManager.getSystemLogger().info("Account Maintenance Check will first run at: {}", startDate);

        return startDate;
    }
}
