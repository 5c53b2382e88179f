/*
 * Timer task that copies fresh snapshots from the server controller, StreamStateManager and
 * BufferPool into Performance on each stats interval.
 */
package com.fennoza.server;

import com.fennoza.protocol.BufferPool;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.TimerTask;

class StatsUpdateTask extends TimerTask
{
  final Performance performance;
  StatsUpdateTask(Performance performance)
  {
    this.performance = performance;
  }

  @Override
  public void run()
  {
    // Steps run in order, and the first exception skips the rest of this run; it is logged, and
    // since it doesn't escape, the task stays scheduled.
    try
    {
      performance.setControlSessionInfo(NetworkServer.getInstance().m_controller.getControlSessionInfo());
      performance.setConnectionInfo(StreamStateManager.instance().getConnectionInfo());
      performance.byteBufferPoolSize  = BufferPool.instance().getPoolSize();
      performance.byteBuffersAllocated = BufferPool.instance().getBuffersAllocated();
    }
    catch(Exception e)
    {
      Slf4jLoggerManager.getSystemLogger().warn(e.getLocalizedMessage());
    }
  }
}
