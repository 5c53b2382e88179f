/*
 * Samples this process's CPU time on each run and stores the usage since the previous run in
 * Performance.utilisation, as a percentage of all logical processors; the constructor takes the
 * first baseline.
 */
package com.fennoza.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.TimerTask;

class CpuUtilisationTask extends TimerTask
{
  final Performance performance;
  private long lastTotalTime;
  private Instant timestamp;
  CpuUtilisationTask(Performance performance)
  {
    this.performance = performance;
    lastTotalTime = this.performance.getProcCpuTotalTime();
    timestamp  = Instant.now();
  }

  @Override
  public void run()
  {
    final long cpuTime = performance.getProcCpuTotalTime();
    final Instant now = Instant.now();




    // Example: 2,000 ms of CPU time over 1,000 ms of wall time on 4 logical processors gives 2.0 ×
    // 100 / 4 = 50.
    performance.utilisation = (int) ((((double) (cpuTime - lastTotalTime))/ timestamp.until(now, ChronoUnit.MILLIS)) * 100 / performance.logicalProcessorCount);
    timestamp = now;
    lastTotalTime = cpuTime;
  }
}
