/*
 * Timer task that runs Performance's bandwidth threshold check and logs any exception, so none
 * escapes to end the Timer thread it shares with the other tasks.
 */
package com.fennoza.server;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.TimerTask;

  class GracefulDegradationTask extends TimerTask
  {
    final Performance performance;
    GracefulDegradationTask(Performance performance)
    {
      this.performance = performance;
    }

    @Override
    public void run()
    {
      try
      {
        performance.doGracefulDegration();
      }
      catch(Exception e)
      {
        Slf4jLoggerManager.getSystemLogger().warn(e.getLocalizedMessage());
      }
    }
  }
