package com.fennoza.server.controller;

import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;

import java.util.EventListener;

/**
 * Callbacks for reporting that a stream has failed or gone inactive; the second method carries the
 * same stream and control id pair as the first.
 */
public interface StreamErrorListener extends EventListener {
  /**
   * Report to CAMS that an error has occurred with the specified stream.
   * @param sid the stream id.
   * @param eid the encoder id.
   */
  void reportStreamError(StreamID sid, ControlID eid);
  void reportStreamInactive(StreamID sid, ControlID id);
}
