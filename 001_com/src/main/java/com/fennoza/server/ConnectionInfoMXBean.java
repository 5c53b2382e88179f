/*
 * Read-only JMX view of one connection: its name, client and stream, protocol, type and state,
 * byte counters with start and sample times, and read and write data rates.
 */
package com.fennoza.server;

public interface ConnectionInfoMXBean {

    String getName();

    String getClient();

    String getStream();

    String getState();

    String getProtocol();

    String getType();

    long getBytesRead();

    long getBytesWritten();

    long getStartTime();

    long getSampleTime();

    int getStreamID();

    int getClientID();

    double getBytesWrittenDataRate();

    double getBytesReadDataRate();
}
