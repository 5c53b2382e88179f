package com.fennoza.server.router;

import com.fennoza.server.session.DataChannel;

/**
 * Simple struct class holding the publisher and client DataChannels of a stream.
 * This will be inserted into a Map keyed by StreamID.
 */
class ChannelPair {
  final Router router;
  /**
   * Null means this side has no channel. processDropDataChannel removes the pair from the map once
   * both sides are null.
   */
  public DataChannel m_publisher = null;
  public DataChannel m_client = null;
  
  /**
   * Only the router reference is kept here. The channel slots are set by the Router under its map
   * lock.
   */
  ChannelPair(Router r ) {
	  router = r;
  }
}

// vim:syntax=java:ts=2
