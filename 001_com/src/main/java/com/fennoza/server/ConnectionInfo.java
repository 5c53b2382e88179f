/*
 * Mutable bean whose getters supply the attribute values for one stream connection. No field is
 * derived from another: counters, times and rates hold exactly what was last stored, with no range
 * checks and no locking. A reader can therefore see attributes from different samples if it reads
 * while the setters are being applied.
 */
package com.fennoza.server;

/**
 * One stream connection as published over JMX (com.fennoza.server.streams:type=ConnectionInfo).
 * StreamStateManager fills a fresh one per sample and Performance copies it into the registered
 * instance and sets the data rates.
 */
public class ConnectionInfo implements ConnectionInfoMXBean {
    /**
     * The string attributes start null, so a JMX client sees null for any one that was never set.
     */
    private String name;
    private String client;
    private String stream;
    private String state;
    private String protocol;
    private String type;
    /**
     * The counters are stored as given; nothing here checks that they only grow or computes the
     * difference between two samples.
     */
    private long bytesRead;
    private long bytesWritten;
    private long startTime;
    private long sampleTime;
    private int streamID;
    private int clientID;
    /**
     * The rates are not derived from the byte counts or the sample time in this class; they start
     * at 0.0 and change only through their setters.
     */
    private double bytesWrittenDataRate;
    private double bytesReadDataRate;

    @Override
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public String getClient() { return client; }

    public void setClient(String client) { this.client = client; }

    @Override
    public String getStream() { return stream; }

    public void setStream(String stream) { this.stream = stream; }

    @Override
    public String getState() { return state; }

    public void setState(String state) { this.state = state; }

    @Override
    public String getProtocol() { return protocol; }

    public void setProtocol(String protocol) { this.protocol = protocol; }

    @Override
    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    @Override
    public long getBytesRead() { return bytesRead; }

    public void setBytesRead(long bytesRead) { this.bytesRead = bytesRead; }

    @Override
    public long getBytesWritten() { return bytesWritten; }

    public void setBytesWritten(long bytesWritten) { this.bytesWritten = bytesWritten; }

    @Override
    public long getStartTime() { return startTime; }

    public void setStartTime(long startTime) { this.startTime = startTime; }

    @Override
    public long getSampleTime() { return sampleTime; }

    public void setSampleTime(long sampleTime) { this.sampleTime = sampleTime; }

    @Override
    public int getStreamID() { return streamID; }

    public void setStreamID(int streamID) { this.streamID = streamID; }

    @Override
    public int getClientID() { return clientID; }

    public void setClientID(int clientID) { this.clientID = clientID; }

    @Override
    public double getBytesWrittenDataRate() { return bytesWrittenDataRate; }

    public void setBytesWrittenDataRate(double bytesWrittenDataRate) { this.bytesWrittenDataRate = bytesWrittenDataRate; }

    @Override
    public double getBytesReadDataRate() { return bytesReadDataRate; }

    public void setBytesReadDataRate(double bytesReadDataRate) { this.bytesReadDataRate = bytesReadDataRate; }
}
