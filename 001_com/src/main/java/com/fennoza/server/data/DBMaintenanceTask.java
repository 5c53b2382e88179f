/*
 * Runs maintain() on a fixed set of RequiresMaintenance objects from a java.util.Timer. The
 * constructor reads the enable flag and the interval in hours from configuration. start schedules
 * a MaintenanceTimerTask to first run an hour later and then once per interval, and stop cancels
 * it. Each run passes every maintainable, in array order, to scheduleMaintenance, which logs and
 * contains any exception.
 */
package com.fennoza.server.data;

import com.fennoza.server.configuration.Configuration;
import com.fennoza.utils.database.RequiresMaintenance;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;

/**
 * DB maintenance class which runs periodical maintenance on the maintainable instances.
 * Maintenance operations will be performed by the timer that is provided in the constructor.
 */
public class DBMaintenanceTask {

    RequiresMaintenance[] m_maintainables;
    private MaintenanceTimerTask m_timerTask;

    private final boolean m_maintenance_enabled;
    private final long m_maintenance_period;

    private Timer m_timer;

    /**
     * One hour becomes 3,600,000 ms, the unit the configured interval is multiplied by.
     */
    private static final int PeriodHours = 1;
    private static final int PeriodMins = 60 * PeriodHours;
    private static final int PeriodSecs = 60 * PeriodMins;
    private static final long PeriodMillis = 1000 * PeriodSecs;


    public DBMaintenanceTask(RequiresMaintenance... i_maintainables) {
        this(new Timer(), i_maintainables);
    }

    public DBMaintenanceTask(Timer i_timer, RequiresMaintenance... i_maintainables)
    {
        if (i_timer == null)
        {
            throw new IllegalArgumentException("Timer cannot be null");
        }
        m_timer = i_timer;

        m_maintainables = i_maintainables;

        // Boolean.parseBoolean yields true only for "true" in any case, so a missing or misspelt
        // property leaves maintenance off.
        m_maintenance_enabled = Boolean.parseBoolean(Configuration.getProperty("app_db_maintenance_enabled"));
        Slf4jLoggerManager.getSystemLogger().info("DB Maintenance enabled: {}", m_maintenance_enabled);

        String app_db_maintenance_interval = Configuration.getProperty("app_db_maintenance_interval");
        // The interval is in hours: 24 gives 86,400,000 ms, and a non-numeric value makes
        // Long.parseLong throw from the constructor.
        m_maintenance_period = PeriodMillis * Long.parseLong(app_db_maintenance_interval);
        Slf4jLoggerManager.getSystemLogger().info("DB Maintenance interval is {} hours", app_db_maintenance_interval);
    }

    public boolean isMaintenanceEnabled()
    {
        return m_maintenance_enabled;
    }
    public long getMaintenancePeriodMillis()
    {
        return m_maintenance_period;
    }

    /**
     * Begins the timer task for the maintenance
     */
    public void start(){

        if (!m_maintenance_enabled)
        {
            Slf4jLoggerManager.getSystemLogger().info("DB Maintenance is NOT enabled!");
            return;
        }

        // Cancelling any earlier task first means a repeated start leaves only one task scheduled.
        stop();
        // First run one hour from now
        Calendar startdate = new GregorianCalendar();
        startdate.add(Calendar.HOUR_OF_DAY, 1);
        Date timeToStart = startdate.getTime();

        m_timerTask = new MaintenanceTimerTask(this);
        m_timer.schedule(m_timerTask, timeToStart, m_maintenance_period);
    }

    /**
     * Stops the timer for the maintenance.
     */
    public void stop(){

        if (m_timerTask != null) {
            m_timerTask.cancel();
        }
        // purge drops cancelled tasks from the timer's queue; the timer thread itself keeps
        // running.
        if (m_timer != null)
            m_timer.purge();
    }

    /**
     * Method which runs the <code>RequiresMaintenance#maintain()</code> for the given <code>i_runner</code>
     * @param i_runner the runner which needs maintenance
     */
    protected void scheduleMaintenance(RequiresMaintenance i_runner) {
        // Each runner's exception is logged and swallowed, so MaintenanceTimerTask goes on to the
        // next one.
        try {
            Slf4jLoggerManager.getSystemLogger().error("Starting db maintenance tasks for: {}", i_runner);
            i_runner.maintain();
            Slf4jLoggerManager.getSystemLogger().error("Finished db maintenance tasks for: {}", i_runner);
        }
        catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Exception when running db maintenance tasks for: {}", i_runner, e);
        }
    }
}
