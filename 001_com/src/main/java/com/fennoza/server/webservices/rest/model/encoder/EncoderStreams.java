/*
 * Pairs an encoder's name and UUID with its stream list and a maximum stream count. The
 * constructor sets all four, and each setter replaces one of them.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import com.fennoza.server.streams.EVStream;

import java.util.List;
import java.util.UUID;

public class EncoderStreams {
  private String encoderName;
  private UUID encoderId;
  private List<EVStream> streamList;
  /**
   * A primitive int, so it cannot be null here, unlike the Integer maxStreams on EncoderInfo.
   */
  private int maxStreams;

  public EncoderStreams(String encoderName, UUID encoderId, List<EVStream> streamList, int maxStreams) {
    this.encoderName = encoderName;
    this.encoderId = encoderId;
    // The list is kept by reference, so changes the caller makes to it show through.
    this.streamList = streamList;
    this.maxStreams = maxStreams;
  }

  public String getEncoderName() {
    return encoderName;
  }

  public void setEncoderName(String encoderName) {
    this.encoderName = encoderName;
  }

  public UUID getEncoderId() {
    return encoderId;
  }

  public void setEncoderId(UUID encoderId) {
    this.encoderId = encoderId;
  }

  public List<EVStream> getStreamList() {
    return streamList;
  }

  public void setStreamList(List<EVStream> streamList) {
    this.streamList = streamList;
  }

  public int getMaxStreams() {
    return maxStreams;
  }

  public void setMaxStreams(int maxStreams) {
    this.maxStreams = maxStreams;
  }
}
