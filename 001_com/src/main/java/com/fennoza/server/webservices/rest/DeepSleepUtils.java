/*
 * Turns a DeepSleep's sleep time into a display mode label and a timestamp string.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.xml.data.DeepSleep;

public class DeepSleepUtils {
    public static final String DEEP_SLEEP_MODE_DISABLED = "Disabled";
    public static final String DEEP_SLEEP_MODE_WAKE_ON_ALARMS = "Wake on alarm triggers only";
    public static final String DEEP_SLEEP_MODE_TIMED = "Deep sleep for a specified time";

    /**
     * A null object or a sleep time of 0 gives Disabled, Long.MAX_VALUE gives wake-on-alarms, a
     * time still in the future gives timed, and a time already past (epoch milliseconds) falls
     * back to Disabled.
     */
    public static String getDeepSleepMode(DeepSleep deepSleep)
    {
        String ret = DEEP_SLEEP_MODE_DISABLED;
        if (deepSleep != null)
        {
            if (deepSleep.getSleepTime() != 0)
            {
                if (deepSleep.getSleepTime() == Long.MAX_VALUE)
                {
                    ret = DEEP_SLEEP_MODE_WAKE_ON_ALARMS;
                }
                else
                {
                    long val = deepSleep.getSleepTime();
                    if((val < System.currentTimeMillis()) && (val != 0))
                    {
                        //val in the past aka expired and invalid, show as disabled
                    }
                    else 
                    {
                        ret = DEEP_SLEEP_MODE_TIMED;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns the sleep time as a decimal string, but "0" for Long.MAX_VALUE or a time already
     * past: a stored 5 becomes "0", while a future time is returned unchanged.
     */
    public static String getDeepSleepTimestamp(DeepSleep deepSleep)
    {
        long val = 0;
        if (deepSleep.getSleepTime() == Long.MAX_VALUE)
        {
            //Ignore for this
        }
        else
        {
            val = deepSleep.getSleepTime();
            if ((val < System.currentTimeMillis()) && (val != 0))
            {
                //val in the past aka expired and invalid
                val = 0;
            }
        }
        return Long.toString(val);
    }
}
