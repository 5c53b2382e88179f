/*
 * Mutable holder for one set of video connection data and one set of data connection data. Both
 * lists start as null and are stored as given, so each getter returns null until its setter has
 * run.
 */
package com.fennoza.server.webservices.rest.model.connection;

import com.fennoza.protocol.xml.data.DataConnectionData;
import com.fennoza.protocol.xml.data.VideoConnectionData;

import java.util.List;

public class ConnectionInfo {
  private List<VideoConnectionData> videoConnections;

  private List<DataConnectionData> dataConnections;

  public ConnectionInfo() {
  }

  public List<VideoConnectionData> getVideoConnections() {
    return videoConnections;
  }

  public void setVideoConnections(List<VideoConnectionData> videoConnections) {
    this.videoConnections = videoConnections;
  }

  public List<DataConnectionData> getDataConnections() {
    return dataConnections;
  }

  public void setDataConnections(List<DataConnectionData> dataConnections) {
    this.dataConnections = dataConnections;
  }
}
