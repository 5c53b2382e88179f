/*
 * Holds the mutable state of one stream connection in public fields: an int state code, the
 * connection id, session token, type and protocol, timing and error counters, two timer tasks and
 * a crypto manager. Static helpers turn state codes into names and classify them as valid or open;
 * the instance methods read state through these helpers or delegate direction checks to the
 * connection id.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionToken;
import com.fennoza.utils.events.EventTimerTask;

import java.util.Formatter;

public class StreamState {

  /**
   * State codes run from 1 to 6; any other int is reported as unknown and not valid.
   */
  public static final int OPENING = 1;
  public static final int OPEN = 2;
  public static final int REPAIRING = 3;
  public static final int FAILED = 4;
  public static final int ERROR = 5;
  public static final int CLOSED = 6;

  public ConnectionID cid = null;
  public SessionToken session_token = null;
  public Session.Type session_type = Session.Type.NO_TYPE;
  public Protocol session_protocol = null;
  /**
   * A new instance starts CLOSED, which isOpen treats as not open.
   */
  public int state = CLOSED;
  public long start_time = 0;
  public int error_count = 0;
  public EventTimerTask connect_timeout = null;
  public EventTimerTask inactive_timeout = null;
  private CryptoManager crypto_manager;

  public StreamState() {
  }

  public boolean isIncoming() {
    // Delegates to the connection id, so cid has to be set before this is called.
    return cid.isIncoming();
  }

  public boolean isOutgoing() {
    return cid.isOutgoing();
  }

  @Override
  public String toString() {
    Formatter formatter= new Formatter();
    formatter.format("(");
    // Quotes the state name and pads it to nine characters, so OPEN becomes "'open'" followed by
    // three spaces.
    formatter.format("%-9s", "\'" + stateToString(state) + "\'");
    formatter.format(" type: ");
    formatter.format("%-13s", Session.sessionToString(session_type));
    formatter.format(" protocol: %s)", session_protocol.toString());
    return formatter.toString();
  }

  public static String stateToString(int state) {
    switch(state) {
      case OPENING:
        return "opening";
      case OPEN:
        return "open";
      case REPAIRING:
        return "repairing";
      case FAILED:
        return "failed";
      case ERROR:
        return "error";
      case CLOSED:
        return "closed";
      default:
        return "unknown";
    }
  }


  public String getState() {
    return stateToString(state);
  }

  /**
   * Check if state is valid.
   *
   * @param state the state to check.
   * @return true if valid, false otherwise.
   */
  public static boolean isValid(int state) {
    switch(state) {
      case OPENING:
      case OPEN:
      case REPAIRING:
      case FAILED:
      case ERROR:
      case CLOSED:
        return true;
      default:
        return false;
    }
  }

  /**
   * Check if state is valid for an open stream.
   *
   * @param state the state to check.
   * @return true if open, false otherwise.
   */
  public static boolean isOpen(int state) {
    // Every valid state except CLOSED counts as open, including FAILED and ERROR; unknown codes do
    // not.
    switch(state) {
      case OPENING:
      case OPEN:
      case REPAIRING:
      case FAILED:
      case ERROR:
        return true;
      default:
        return false;
    }
  }

  public CryptoManager getCryptoManager() {
    return crypto_manager;
  }

  public void setCryptoManager(CryptoManager _crypto_manager) {
    crypto_manager = _crypto_manager;
  }
}
