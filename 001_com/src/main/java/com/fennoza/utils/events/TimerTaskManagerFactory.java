/*
 * Holds one shared TimerTaskManager, created at class load, running on a timer named
 * TimerTaskManager.
 */
package com.fennoza.utils.events;

import java.util.Timer;

public class TimerTaskManagerFactory {
    private static final TimerTaskManager s_instance = new TimerTaskManager(()->new Timer("TimerTaskManager"));
    public static synchronized TimerTaskManager instance(){ return s_instance;}
}
