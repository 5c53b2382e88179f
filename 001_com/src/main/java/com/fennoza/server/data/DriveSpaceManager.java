package com.fennoza.server.data;

import com.fennoza.server.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Monitors the disk space on the partition that holds the APP database and reclaims
 * oldest access log entries if enough space is not available.
 */
class DriveSpaceManager extends TimerTask
{
	final AppDataManager appDataManager;

	//- Local Constants --------------------------------------------------------------------------------------------+
	private static final int PeriodHours = 1;
	/**
	 * One hour, that is 3,600,000 ms.
	 */
	private static final int PeriodMins = 60 * PeriodHours;
	private static final int PeriodSecs = 60 * PeriodMins;
	private static final long PeriodMillis = 1000 * PeriodSecs;
	//------------------------------------------------------------------------------------------------------------+
	
	//- Local Members ----------------------------------------------------------------------------------------------+
	private Timer       m_timer = null;
	private int         m_spaceThreshold;
	private int         m_reapSize;
	private int         m_keepSize;
	//------------------------------------------------------------------------------------------------------------+
	
	//- Construction/Initialisation --------------------------------------------------------------------------------+
	/**
	 * Creates a new DriveSpaceManager object.
	 * @throws AppDataException if a configuration setting is not a valid number.
	 */
	public DriveSpaceManager(AppDataManager appDataManager) throws AppDataException
	{
		this.appDataManager = appDataManager;
		try
		{
			// Sizes are in MB, because they are compared with freeSpaceMB. A missing or
			// non-numeric property makes parseInt throw NumberFormatException, which is wrapped
			// below.
			m_spaceThreshold = Integer.parseInt(Configuration.getProperty("app_db_min_drivespace"));
			if (m_spaceThreshold < 0) { m_spaceThreshold = 0; } // zero means check disabled
			
			m_reapSize = Integer.parseInt(Configuration.getProperty("app_db_reap_maxsize"));
			if (m_reapSize < 0) { m_reapSize = 0; } // zero means reap disabled

			m_keepSize = Integer.parseInt(Configuration.getProperty("app_db_keep_minsize"));
			if (m_keepSize < 0) { m_keepSize = 0; } // should not be used if negative
		}
		catch(NumberFormatException ex)
		{
			throw new AppDataException("Failed to initialise DriveSpaceManager.", ex);
		}
	}
	//------------------------------------------------------------------------------------------------------------+
	
	//- Monitor/Accessor Methods -----------------------------------------------------------------------------------+

	/**
	 * Starts a check interval task, if enabled.
	 */
	public void start() 
	{
		// Only perform checks if the threshold is reasonable
		if (m_spaceThreshold > 0 && m_reapSize > 0)
		{
			// Cancels any earlier timer. This task object can only be scheduled once, so calling
			// start() a second time would throw IllegalStateException.
			stop();  // Not started, but defensive anyway.
			m_timer = new Timer();
			// Work out a time one hour from now.
			Calendar startdate = new GregorianCalendar();
			startdate.add(Calendar.HOUR_OF_DAY, 1);
			Date timeToStart = startdate.getTime();

			// Schedule the task.
			m_timer.scheduleAtFixedRate(this, timeToStart, PeriodMillis);
		}
	}
	    
    /**
     * Cancels the timer.
     */
    public void stop()
    {
        if (m_timer != null)
        {
            m_timer.cancel();
        }
     }

    /**
     * Checks drive space and performs cleanup if required.
     */
    @Override
    public void run()
    {
    	checkAndFreeSpace();
    }

    /**
     * Checks drive space and performs cleanup if required.
     */
    public void checkAndFreeSpace()
    {
		// Only perform checks if the threshold is reasonable
		if (m_spaceThreshold > 0 && m_reapSize > 0)
		{
			try {
				
				String dbPath = appDataManager.getAppDatabasePath();
				long freeSpaceBytes = new File(dbPath).getFreeSpace();
				// Integer division rounds down. Example: 1,572,864 bytes gives 1 MB.
				long freeSpaceMB = freeSpaceBytes / (1024 * 1024);
				
				// See if free space is still above the minimum threshold
				if (freeSpaceMB > m_spaceThreshold)
					return;
				
				Slf4jLoggerManager.getSystemLogger().warn("Free disk space is below minimum level ("
								+ freeSpaceBytes + " bytes available)"
								+ " for the server database in " + dbPath
								+ ". Attempting to recover some space.");
				
				// Free up some space by removing older entries.
				int numEntriesRemoved = appDataManager.m_accessLogDB.reapOldestLogEntries(m_reapSize, m_keepSize);
	
				// See if that freed enough space
				freeSpaceBytes = new File(dbPath).getFreeSpace(); // determine again
				freeSpaceMB = freeSpaceBytes / (1024 * 1024);
			
				// Strict comparison. Exactly reaching the threshold after reaping logs nothing.
				if (freeSpaceMB < m_spaceThreshold)
					Slf4jLoggerManager.getSystemLogger().warn(numEntriesRemoved + " entries removed from the server database."
									+ " Free disk space (" + freeSpaceBytes + " bytes available)"
                                    + " in " + dbPath
									+ " still below minimum level. Adding new data into"
                                    + " the server database might fail if space is not freed.");
				
			} catch (Exception ex)
			{
				// Stop the manager, error was thrown.
				stop();
			}
		}    	
    }	
	//------------------------------------------------------------------------------------------------------------+
}
