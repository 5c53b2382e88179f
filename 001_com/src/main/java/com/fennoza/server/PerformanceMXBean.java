/*
 * Declares the JMX management view of server performance: stream, encoder and viewer counts with
 * their peaks and the sample times of those peaks, byte-buffer pool figures, bytes moved per
 * transport, control-session details, host and process CPU and memory readings, combined
 * throughput and load average. Because the interface name ends in MXBean, JMX exposes each getter
 * as a read-only attribute, each get/set pair as a writable attribute, and any other method as an
 * operation.
 */
package com.fennoza.server;

import java.util.List;

public interface PerformanceMXBean
{
    /**
     * Not a getter or setter, so JMX exposes it as an operation that a management client invokes
     * with a stream index and a reason.
     */
    public void   doDropStream(int index, String reason);
    public long   getSampleTime();
    
    public int     getEncoderCount();
    
    public long    getByteBuffersAllocated();
    public long    getByteBufferPoolSize();
    public int     getEncoderCountPeak();
    /**
     * Pairing this setter with its getter makes the peak a writable attribute, so a client can
     * overwrite or reset the recorded peak.
     */
    public void    setEncoderCountPeak(int count);
    public long    getEncoderCountPeakTime();
    public void    setEncoderCountPeakTime(long time);
    
    public int     getViewerCount();
    public int     getViewerCountPeak();
    public void    setViewerCountPeak(int count);
    public long    getViewerCountPeakTime();
    public void    setViewerCountPeakTime(long time);
    
    public int     getIncomingStreams();
    
    public int     getWatchedOutgoingStreams();
    public int     getOutgoingStreams();
    
    public long     getMuxLinkDataReceived();
    public long     getMuxLinkDataSent();
    
    public long     getUdpConnectionManagerDataReceived();
    public long     getUdpConnectionManagerDataSent();
    public long     getTcpChannelDataReceived();
    public long     getTcpChannelDataSent();
    
    /**
     * Under MXBean rules each ControlSessionInfo must map to an open type, so clients receive its
     * properties as composite data.
     */
    public List<ControlSessionInfo> getControlSessionInfo();
    
    public double  getSysCpuPercent();
    public int     getProcCpuPercent();
    public long    getProcCpuStartTime();
    public long    getProcCpuSysTime();
    public long    getProcCpuUserTime();
    public long    getProcCpuTotalTime();
    
    public long    getProcMemResident();
    public long    getProcMemShare();
    public long    getProcMemSize();
    
    public long    getMemActualFree();
    public long    getMemActualUsed();
    public long    getMemFree();
    public int     getMemFreePercent();
    public long    getMemTotal();
    public long    getMemUsed();
    public int     getMemUsedPercent();
    
    public double  getDataTransmitAndReceiveRateMbps();
    public long    getDataTransmitAndReceive();
    public double  getPeakDataTransmitAndReceiveRateMbps();
    public void    setPeakDataTransmitAndReceiveRateMbps(double rate);
    public long    getPeakDataTransmitAndReceiveRateMbpsTime();
    public void    setPeakDataTransmitAndReceiveRateMbpsTime(long sampleTime);
    
	public double getLoadAverage();
}
