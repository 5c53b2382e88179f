/*
 * Turns control messages and their responses into audit and access log entries. The message entry
 * point handles archive file reads and encoder configuration, taking user and host from an
 * optional cluster session. The response entry point handles archive playback start, stop, seek
 * and speed, resolving user and host through ControlLookup from the response's recipient. Every
 * access-log line goes through LogHelper, and when no session is found the access entry keeps the
 * user "Unknown" and a null host.
 */
package com.fennoza.server.logging;

import static com.fennoza.protocol.domain.AccessLogInfo.AccessLogAction.ARCHIVE_ACCESS;
import static com.fennoza.protocol.domain.AccessLogInfo.AccessLogAction.ENCODER_CONFIGURE;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.Configure;
import com.fennoza.protocol.xml.commands.ReadArchiveFile;
import com.fennoza.protocol.xml.commands.SetArchivePlaybackPos;
import com.fennoza.protocol.xml.commands.SetArchivePlaybackSpeed;
import com.fennoza.protocol.xml.commands.StartArchivePlayback;
import com.fennoza.protocol.xml.commands.StopArchivePlayback;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.logging.model.beans.EncoderConfigChangeMetaData;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class CommandLogger {


  /**
   * The two type checks are independent rather than else-if, and a command of any other type is
   * ignored without logging.
   */
  public static void Log(Optional<Session> session, Message msg) {

    Command cmd = msg.getCommand();
    if (cmd instanceof ReadArchiveFile) {
      LogReadArchiveFile(session, msg);
    }
    if (cmd instanceof Configure) {
      LogCommand(session, msg);
    }
  }

  static void LogCommand(Optional<Session> session, Message msg) {
    try {
      // Builds the command anew through createCommand, which can throw ParseException; in that
      // case the catch below drops both the audit and the access entry.
      Configure config = (Configure) msg.createCommand();

      EncoderSettings encoderSettings = config.getEncoderSettings();
      String videoInput = null;
      if (encoderSettings != null) {
        videoInput = encoderSettings.get("video_input");
      }

      // The audit record is written for every parsed Configure, even one without encoder settings;
      // an empty session gives a null user, client string and address, and missing settings give
      // an empty set.
      AuditLog.log(AuditLogType.ENCODER_CHANGE,
          new EncoderConfigChangeMetaData(
              msg.getTo(),
              session.map(s -> s.principalName).orElse(null),
              session.map(s -> s.controlId).filter(Objects::nonNull).map(ControlID::getMetaDataClientString).orElse(null),
              session.map(s -> s.controlId).filter(Objects::nonNull).map(ControlID::getRemoteAddress).map(InetSocketAddress.class::cast).orElse(null),
              encoderSettings != null ? encoderSettings.getSettings() : Collections.emptySet()
      ));

      // Only a change that carries a video_input setting also reaches the access log; other
      // encoder changes stay in the audit log alone.
      if (videoInput == null) {
        return;
      }

      String user = "Unknown";

      String host = null;

      if (session.isPresent()) {
        // A blank or null principal name keeps the "Unknown" default.
        user = StringUtils.defaultIfBlank(session.get().principalName, user);
        ControlID cid = session.get().controlId;
        if (cid != null) {
          // getHostString returns the literal host name or IP without a reverse lookup, and the
          // cast requires the remote address to be an InetSocketAddress.
          host = ((InetSocketAddress) cid.getRemoteAddress()).getHostString();
        }
      }

      // The sender is logged as the via interface and the recipient as the destination, with a
      // detail such as "set video input: " followed by the setting's value.
      LogHelper.LogEntryToAccessLog(user, host, msg.getFrom(), ENCODER_CONFIGURE, msg.getTo(), "set video input: " + videoInput.toString());

    } catch (ParseException e) {
      // command could not be parsed; nothing to log
    }
  }


  /**
   * Unlike LogCommand, this also accepts a null Optional and treats it like an empty one; the
   * message must hold a ReadArchiveFile, since the cast is unchecked.
   */
  static void LogReadArchiveFile(Optional<Session> session, Message msg) {
    ReadArchiveFile readArchiveFile = (ReadArchiveFile) msg.getCommand();

    String fileName = readArchiveFile.getFileName();

    String user = "Unknown";
    String host = null;

    if (session != null && session.isPresent()) {
      user = StringUtils.defaultIfBlank(session.get().principalName, user);

      ControlID cid = session.get().controlId;
      if (cid != null) {
        host = ((InetSocketAddress) cid.getRemoteAddress()).getHostString();
      }
    }
    // The destination reads "download from " plus the recipient, and the requested file name
    // becomes the detail.
    LogHelper.LogEntryToAccessLog(user, host, msg.getFrom(), ARCHIVE_ACCESS, "download from " + msg.getTo(), fileName);

  }


  public static void Log(Response response, String user) {
    if (response == null) {
      return;
    }
    if (user != null) {
      return;
    }
    Command cmd = response.getCommand();
    // Stop, seek and speed commands are passed to archivePositionToString, which takes
    // StartArchivePlayback, so they are subtypes of it; they are tested first so the
    // StartArchivePlayback branch below does not capture them.
    if (cmd instanceof Configure) {
      LogCommand(response, user);
      return;
    }
    if (cmd instanceof StopArchivePlayback) {
      LogStopArchivePlayback(response, user);
      return;
    }
    if (cmd instanceof SetArchivePlaybackPos) {
      LogSetArchivePlaybackPos(response, user);
      return;
    }
    if (cmd instanceof SetArchivePlaybackSpeed) {
      LogSetArchivePlaybackSpeed(response, user);
      return;
    }
    if (cmd instanceof StartArchivePlayback) {
      String commandName = cmd.getCommandName();
      // The command name check narrows this branch to the plain start command, so any other
      // StartArchivePlayback subtype not matched above is skipped.
      if (commandName != null && commandName.equals("start_archive_playback")) {
        LogStartArchivePlayback(response, user);
      }
    }
  }

  static void LogCommand(Response response, String user) {}

  /**
   * Gives the time's string form, then " UTC input: " and the input, so input 2 ends in " UTC
   * input: 2"; callers prefix an action word such as "seek: ".
   */
  static String archivePositionToString(StartArchivePlayback pos) {
    return pos.getTime() + " UTC input: " + pos.getInput();
  }

  static void LogStartArchivePlayback(Response response, String user) {
    StartArchivePlayback archiveBrowser = (StartArchivePlayback) response.getCommand();

    LogArchiveResponse(response, "start: " + archivePositionToString(archiveBrowser));
  }

  static void LogStopArchivePlayback(Response response, String user) {
    StopArchivePlayback stopArchivePlayback = (StopArchivePlayback) response.getCommand();
    LogArchiveResponse(response, "stop: " + archivePositionToString(stopArchivePlayback));
  }

  static void LogSetArchivePlaybackPos(Response response, String user) {
    SetArchivePlaybackPos setArchivePlaybackPos = (SetArchivePlaybackPos) response.getCommand();
    LogArchiveResponse(response, "seek: " + archivePositionToString(setArchivePlaybackPos));
  }

  static void LogSetArchivePlaybackSpeed(Response response, String user) {
    SetArchivePlaybackSpeed setArchivePlaybackSpeed = (SetArchivePlaybackSpeed) response.getCommand();
    LogArchiveResponse(response, "speed: " + archivePositionToString(setArchivePlaybackSpeed));
  }

  /**
   * The response's recipient identifies the client connection, and its ControlID and local control
   * session supply the user and host; without both, the entry keeps "Unknown" and a null host.
   */
  static void LogArchiveResponse(Response response, String cmd) {
    ControlID cid = ControlLookup.instance().getControlID(response.getTo());
    Optional<ControlSession> session = ControlLookup.instance().getLocalControlSession(cid);

    String user = "Unknown";
    String host = null;

    if (cid != null && session.isPresent()) {
      user = session.get().getPrincipal().getName();
      // The whole remote address is rendered with toString rather than getHostString as in the
      // message path, so the host text can include the port.
      host = cid.getRemoteAddress().toString();
    }

    // Roles mirror the message path: the via interface is the response recipient and the
    // destination is the response sender.
    LogHelper.LogEntryToAccessLog(user, host, response.getTo(), ARCHIVE_ACCESS, response.getFrom(), cmd);
  }
}
