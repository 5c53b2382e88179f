package com.fennoza.utils.logger;

import ch.qos.logback.core.rolling.RollingPolicyBase;
import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.TriggeringPolicy;

import java.io.File;

/**
 * Rolling and triggering policy that never rolls the log file over and always writes to the appender's file.
 */
public class NonRollingPolicy<E> extends RollingPolicyBase implements TriggeringPolicy<E>
{

  /* (non-Javadoc)
   * @see ch.qos.logback.core.rolling.RollingPolicy#rollover()
   */
  @Override
  public void rollover() throws RolloverFailure
  {
  }

  /* (non-Javadoc)
   * @see ch.qos.logback.core.rolling.RollingPolicy#getActiveFileName()
   */
  @Override
  public String getActiveFileName()
  {
    // The active file is the appender's own file property, so logging always continues in the same
    // file.
    return getParentsRawFileProperty();
  }

  /* (non-Javadoc)
   * @see ch.qos.logback.core.rolling.TriggeringPolicy#isTriggeringEvent(java.io.File, java.lang.Object)
   */
  @Override
  public boolean isTriggeringEvent(File activeFile, E event)
  {
    // Never triggering means the appender never asks for a rollover.
    return false;
  }

}
