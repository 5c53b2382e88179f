/*
 * Builds access-log entries stamped with the current time in epoch milliseconds and sends each one
 * to two sinks. writeToDbAndLogFile publishes the entry with its metadata to the access log
 * database when the AppDataManager and its database exist. It then always writes the entry in
 * common log format to the SLF4J access logger, so file logging continues when the database is
 * absent. The public overloads differ only in which AccessLogInfo constructor fills user, IP,
 * interface, destination and detail.
 */
package com.fennoza.server.logging;

import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.domain.AccessLogInfo.AccessLogAction;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.utils.logger.Slf4jLoggerManager;

public class LogHelper {


  public static <T> void LogEntryToAccessLog(AccessLogAction action, T metaData) {
    AccessLogInfo logInfo = new AccessLogInfo(action);
    logInfo.setTimestamp(System.currentTimeMillis());
    writeToDbAndLogFile(logInfo, metaData);
  }

  private static <T> void writeToDbAndLogFile(AccessLogInfo logInfo, T metaData) {
    AppDataManager adm = AppDataManager.getInstance();
    if (adm != null && adm.getAccessLogDB() != null) {
      adm.getAccessLogDB().publish(logInfo, metaData);
    }

    // Metadata goes only to the database; the log file line carries just the entry itself.
    logToLogger(logInfo);
  }

  private static void logToLogger(AccessLogInfo logInfo) {
    Slf4jLoggerManager.getAccessLogger().info(logInfo.toCommonLogFormat());
  }

  public static <T> void LogEntryToAccessLog(String user, String ip,
                                             AccessLogAction action,
                                             T metaData) {
    AccessLogInfo logInfo = new AccessLogInfo(user, ip, action);
    logInfo.setTimestamp(System.currentTimeMillis());
    writeToDbAndLogFile(logInfo, metaData);
  }

  public static void LogEntryToAccessLog(String user, String ip,
                                         String viaInterface, AccessLogAction action, String destinationEntity, String detail) {
    // Delegates to the full overload with null metadata.
    LogEntryToAccessLog(user, ip, viaInterface, action, destinationEntity, detail, null);
  }

  public static <T> void LogEntryToAccessLog(String user, String ip,
                                             String viaInterface,
                                             AccessLogAction action,
                                             String destinationEntity,
                                             String detail, T metaData) {
    AccessLogInfo logInfo = new AccessLogInfo(user, ip, viaInterface, action, destinationEntity, detail);
    logInfo.setTimestamp(System.currentTimeMillis());
    writeToDbAndLogFile(logInfo, metaData);
  }
}
