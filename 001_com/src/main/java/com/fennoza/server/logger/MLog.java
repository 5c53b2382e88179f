/*
 * Routes the mchange logging layer's logger requests to SLF4J, casting each result to a Logback
 * Logger and wrapping it in MLogger; the cast requires Logback as the bound backend.
 */
package com.fennoza.server.logger;

import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public class MLog extends com.mchange.v2.log.MLog {


  @Override
  public com.mchange.v2.log.MLogger getMLogger(String name) {
    return new MLogger((Logger) LoggerFactory.getLogger(name));
  }

  @Override
  public com.mchange.v2.log.MLogger getMLogger(Class clazz) {
    return new MLogger((Logger) LoggerFactory.getLogger(clazz));
  }

  @Override
  public com.mchange.v2.log.MLogger getMLogger() {
    return new MLogger((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME));
  }


}
