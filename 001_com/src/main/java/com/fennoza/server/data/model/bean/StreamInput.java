/*
 * Mutable pair of ints that links a stream number to a video input, mapped to the JSON keys stream
 * and video_input.
 */
package com.fennoza.server.data.model.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StreamInput {
  private int stream;
  @JsonProperty("video_input") private int videoInput;

  /**
   * Lets a mapper build an empty instance and fill it through the setters. Both fields start at 0.
   */
  public StreamInput() {
  }

  public StreamInput(int stream, int videoInput) {
    this.stream = stream;
    this.videoInput = videoInput;
  }

  public int getStream() {
    return stream;
  }

  public void setStream(int stream) {
    this.stream = stream;
  }

  public int getVideoInput() {
    return videoInput;
  }

  public void setVideoInput(int videoInput) {
    this.videoInput = videoInput;
  }
}
