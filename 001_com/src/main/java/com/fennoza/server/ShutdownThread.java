/*
 * A thread whose run logs a start message, calls shutdown on the NetworkServer passed to its
 * constructor, then logs that the server has stopped.
 */
package com.fennoza.server;

import com.fennoza.utils.logger.Slf4jLoggerManager;

/**
 * Shutdown Thread used by Network Server during shutdown
 */
class ShutdownThread extends Thread
{
    private NetworkServer ns = null;

    public ShutdownThread(NetworkServer ns)
    {
        super();
        this.ns = ns;
    }

    @Override
    public void run()
    {
        Slf4jLoggerManager.getSystemLogger().info("Stopping Network Server...");
        ns.shutdown();
        Slf4jLoggerManager.getSystemLogger().info("Network Server Stopped");
    }

}
