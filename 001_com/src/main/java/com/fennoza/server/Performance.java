/*
 * Collects process, memory, stream and traffic figures for the server and publishes them as a
 * platform JMX MBean; the singleton registers itself under one object name when it is built.
 * initialise puts three tasks on one Timer. StatsUpdateTask pushes control sessions and
 * per-connection ConnectionInfo maps in, GracefulDegradationTask checks the aggregate rate against
 * configured limits, and CpuUtilisationTask refreshes utilisation every second. setConnectionInfo
 * is the hub: it registers or refreshes one ConnectionInfo MBean per connection, feeds the
 * per-type byte counters that the AndReset getters drain, and derives the aggregate video Mbps
 * rate and its peak. Process and memory figures are read live from OSHI on each call, while counts
 * and rates come from the last timer pass.
 */
package com.fennoza.server;

import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.mux_handler.MuxLink;
import com.fennoza.server.protocol.evp.EV_UDPConnectionManager;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MXBean;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

@MXBean
public class Performance implements PerformanceMXBean
{
  private static Performance INSTANCE = null;
  /**
   * Byte deltas per connection type, added to by setConnectionInfo and each drained by its
   * matching AndReset getter.
   */
  private java.util.concurrent.atomic.AtomicLong videoSendBytes = new java.util.concurrent.atomic.AtomicLong(0);
  private java.util.concurrent.atomic.AtomicLong videoReceiveBytes = new java.util.concurrent.atomic.AtomicLong(0);
  private java.util.concurrent.atomic.AtomicLong controlReceiveBytes = new java.util.concurrent.atomic.AtomicLong(0);
  private java.util.concurrent.atomic.AtomicLong controlSendBytes = new java.util.concurrent.atomic.AtomicLong(0);
  private java.util.concurrent.atomic.AtomicLong dataSendBytes = new java.util.concurrent.atomic.AtomicLong(0);
  private java.util.concurrent.atomic.AtomicLong dataReceiveBytes = new java.util.concurrent.atomic.AtomicLong(0);
  /**
   * Maps each connection name to the ConnectionInfo object registered as that name's MBean;
   * refreshes update these objects in place, so JMX readers keep seeing the same instance.
   */
  private java.util.Map<String, ConnectionInfo> connectionInfo;
  private OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

  /**
   * Returns the bytes gathered since the previous call and zeroes the counter in one atomic step,
   * so bytes added concurrently between the read and the reset are not lost.
   */
  public long getDataReceiveAndReset()
  {
    return dataReceiveBytes.getAndSet(0);
  }

  public long getVideoSendBytesAndReset()
  {
    return videoSendBytes.getAndSet(0);
  }

  public long getVideoReceiveBytesAndReset()
  {
    return videoReceiveBytes.getAndSet(0);
  }

  public long getControlReceiveBytesAndReset()
  {
    return controlReceiveBytes.getAndSet(0);
  }

  public long getControlSendBytesAndReset()
  {
    return controlSendBytes.getAndSet(0);
  }

  public long getDataSendBytesAndReset()
  {
    return dataSendBytes.getAndSet(0);
  }

  private final SystemInfo systemInfo;
  /**
   * Read once from OSHI when the instance is built; CpuUtilisationTask divides by it to express
   * usage as a share of the whole machine.
   */
  final int logicalProcessorCount;
  private final long procCpuStartTime;
  /**
   * Last process CPU percentage written by CpuUtilisationTask; 50 is reported until that task
   * first runs.
   */
  int utilisation = 50;

  /**
   * Sets up OSHI, captures the process start time and the processor count, and registers this
   * object with the platform MBean server. A registration failure, such as the name already being
   * taken, is logged and the instance is still created.
   */
  private Performance()
  {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    systemInfo = new SystemInfo();
    final OperatingSystem os = systemInfo.getOperatingSystem();
    procCpuStartTime =   os.getProcess( os.getProcessId() ).getStartTime();
    connectionInfo = Collections.synchronizedMap(new HashMap<String, ConnectionInfo>());


    try
    {
      ObjectName name = new ObjectName("com.fennoza.server:type=Performance");
      mbs.registerMBean(this, name);
    }
    catch(Exception e)
    {
      Slf4jLoggerManager.getSystemLogger().warn(e.getLocalizedMessage());
    }
    logicalProcessorCount = systemInfo.getHardware().getProcessor().getLogicalProcessorCount();
  }

  /**
   * Creates the single instance on the first call; later calls return that same object.
   */
  public static Performance getInstance()
  {
    if(INSTANCE == null)
    {
      INSTANCE = new Performance();
    }
    return INSTANCE;
  }

  private long sampleTime;
  /**
   * Both buffer figures are written by StatsUpdateTask from BufferPool on each stats pass and are
   * only read here.
   */
  long byteBufferPoolSize;
  long byteBuffersAllocated;

  /**
   * JMX operation: resolves the numeric control and the stream name to their IDs and asks the
   * server controller to drop that stream with a fixed reason text. Any failure, a failed lookup
   * included, is printed and swallowed, so the JMX call returns normally.
   */
  @Override
  public void doDropStream(int control, String stream)
  {
    try {
      ControlID controlID = ControlLookup.instance().getControlID(control);
      StreamID streamID = StreamLookup.instance().getStreamID(stream);
      NetworkServer.getInstance().m_controller.dropStream(streamID, controlID, "TEST DROP FROM JMX");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Snapshot list from StatsUpdateTask. It is replaced as a whole under controlSessionInfoLock,
   * while the counting getters lock on the list object itself as they iterate.
   */
  private List<ControlSessionInfo> controlSessionInfo;
  private Object controlSessionInfoLock=  new Object();

  /**
   * Counts sessions whose role is exactly "viewer", and returns 0 while no list has been set. The
   * peak and its time move only when this getter is called, so they record the highest count a
   * reader has seen, not every change.
   */
  @Override
  public int getViewerCount()
  {
    int viewerCount = 0;
    if(controlSessionInfo != null)
    {
      synchronized (controlSessionInfo)
      {
        Iterator<ControlSessionInfo> iterator = controlSessionInfo.iterator();
        while (iterator.hasNext())
        {
          ControlSessionInfo info = iterator.next();
          if("viewer".equals(info.getRole()))
          {
            viewerCount ++;
          }
        }
      }
      if(viewerCount > viewerCountPeak)
      {
        viewerCountPeak = viewerCount;
        viewerCountPeakTime = System.currentTimeMillis();
      }
    }
    return viewerCount;
  }

  /**
   * Peaks with their epoch-millisecond times: the encoder and viewer peaks are raised by the count
   * getters, the rate peak by setConnectionInfo.
   */
  private int encoderCountPeak;
  private long encoderCountPeakTime;

  private int viewerCountPeak;
  private long viewerCountPeakTime;
  /**
   * Cumulative video byte total from the last setConnectionInfo pass, and next to it that total's
   * change since the pass before, in Mbps.
   */
  private long dataTransmitAndReceive;
  private double dataTransmitAndReceiveRateMbps;
  private double peakDataTransmitAndReceiveRateMbps;
  private long peakDataTransmitAndReceiveRateMbpsTime;

  /**
   * These setters let a JMX client reset or seed the peaks; the getters and setConnectionInfo
   * raise them again whenever they see a higher value.
   */
  @Override
  public void setEncoderCountPeak(int encoderCountPeak)
  {
    this.encoderCountPeak = encoderCountPeak;
  }

  @Override
  public void setEncoderCountPeakTime(long encoderCountPeakTime)
  {
    this.encoderCountPeakTime = encoderCountPeakTime;
  }

  @Override
  public void setViewerCountPeak(int viewerCountPeak)
  {
    this.viewerCountPeak = viewerCountPeak;
  }

  @Override
  public void setViewerCountPeakTime(long viewerCountPeakTime)
  {
    this.viewerCountPeakTime = viewerCountPeakTime;
  }

  @Override
  public void setPeakDataTransmitAndReceiveRateMbps(double peakDataTransmitAndReceiveRateMbps)
  {
    this.peakDataTransmitAndReceiveRateMbps = peakDataTransmitAndReceiveRateMbps;
  }

  @Override
  public void setPeakDataTransmitAndReceiveRateMbpsTime(long peakDataTransmitAndReceiveRateMbpsTime)
  {
    this.peakDataTransmitAndReceiveRateMbpsTime = peakDataTransmitAndReceiveRateMbpsTime;
  }

  /**
   * Delegates to the platform OperatingSystemMXBean, which returns a negative value where no load
   * average is available.
   */
  @Override
  public double getLoadAverage()
  {
    return operatingSystemMXBean.getSystemLoadAverage();
  }

  @Override
  public int getViewerCountPeak()
  {
    return viewerCountPeak;
  }

  @Override
  public long getViewerCountPeakTime()
  {
    return viewerCountPeakTime;
  }

  @Override
  public long getDataTransmitAndReceive()
  {
    return dataTransmitAndReceive;
  }

  /**
   * Rates are stored at full precision and rounded to three decimals only when read.
   */
  @Override
  public double getDataTransmitAndReceiveRateMbps()
  {
    return doubleRounder(dataTransmitAndReceiveRateMbps);
  }

  @Override
  public double getPeakDataTransmitAndReceiveRateMbps()
  {
    return doubleRounder(peakDataTransmitAndReceiveRateMbps);
  }

  @Override
  public long getPeakDataTransmitAndReceiveRateMbpsTime()
  {
    return peakDataTransmitAndReceiveRateMbpsTime;
  }

  @Override
  public long getSampleTime()
  {
    return sampleTime;
  }

  //Utility method to round the rate to 3dp
  public static double doubleRounder(double d)
  {
    // Scales to thousandths, rounds and scales back: 2.71828 becomes 2718.28, rounds to 2718 and
    // returns 2.718.
    long i = Math.round(d*1000.0);
    return (double)i/1000.0;
  }

  /**
   * Same counting as getViewerCount, for the role "encoder"; the peak likewise moves only when
   * this getter is called.
   */
  @Override
  public int getEncoderCount()
  {
    int encoderCount = 0;
    if(controlSessionInfo != null)
    {
      synchronized (controlSessionInfo)
      {
        Iterator<ControlSessionInfo> iterator = controlSessionInfo.iterator();
        while (iterator.hasNext())
        {
          ControlSessionInfo info = iterator.next();
          if("encoder".equals(info.getRole()))
          {
            encoderCount ++;
          }
        }
      }
      //set peak counter
      if(encoderCount > encoderCountPeak)
      {
        encoderCountPeak = encoderCount;
        encoderCountPeakTime = System.currentTimeMillis();
      }
    }
    return encoderCount;
  }

  @Override
  public long getByteBuffersAllocated()
  {
    return byteBuffersAllocated;
  }

  @Override
  public long getByteBufferPoolSize()
  {
    return byteBufferPoolSize;
  }

  /*
   * Return the peak encoder count
   */
  @Override
  public int getEncoderCountPeak()
  {
    return encoderCountPeak;
  }

  @Override
  public long getEncoderCountPeakTime()
  {
    return encoderCountPeakTime;
  }

  /**
   * Stream counts come straight from StreamStateManager on each read, not from the timer snapshot.
   */
  @Override
  public int getIncomingStreams()
  {
    return StreamStateManager.instance().getIncomingStreamsCount();
  }

  @Override
  public int getOutgoingStreams()
  {
    return StreamStateManager.instance().getOutgoingStreamsCount();
  }

  @Override
  public int getWatchedOutgoingStreams()
  {
    return StreamStateManager.instance().getWatchedOutgoingStreamsCount();
  }

  /**
   * Cumulative counters read from static fields of the transport classes; unlike the AndReset
   * getters, these are never cleared here.
   */
  @Override
  public long getMuxLinkDataReceived()
  {
    return MuxLink.DATA_READ;
  }

  @Override
  public long getMuxLinkDataSent()
  {
    return MuxLink.DATA_WRITTEN;
  }

  @Override
  public long getUdpConnectionManagerDataReceived()
  {
    return EV_UDPConnectionManager.DATA_READ;
  }

  @Override
  public long getUdpConnectionManagerDataSent()
  {
    return EV_UDPConnectionManager.DATA_WRITTEN;
  }

  @Override
  public long getTcpChannelDataReceived()
  {
    return TCPChannel.DATA_READ.get();
  }

  @Override
  public long getTcpChannelDataSent()
  {
    return TCPChannel.DATA_WRITTEN.get();
  }

  /**
   * Already spread over all logical processors, so 100 means every logical processor was fully
   * busy during the last one-second sample.
   */
  @Override
  public int getProcCpuPercent() {
    return utilisation;
  }

  @Override
  public long getProcCpuStartTime() {
    return procCpuStartTime;
  }

  @Override
  public long getProcCpuSysTime() {
    return getProcess().getKernelTime();
  }

  /**
   * Looks up this JVM's process through OSHI again on each call, so each getter below sees current
   * values at the cost of a fresh OS query.
   */
  private OSProcess getProcess() {
    final OperatingSystem os = systemInfo.getOperatingSystem();
    return os.getProcess(os.getProcessId());
  }

  @Override
  public long getProcCpuUserTime() {
    return getProcess().getUserTime();
  }
  /**
   * Kernel plus user CPU time of this process; CpuUtilisationTask works with the difference
   * between successive readings.
   */
  @Override
  public long getProcCpuTotalTime() {
    OSProcess process = getProcess();
    return process.getKernelTime() + process.getUserTime();
  }

  @Override
  public long getProcMemResident() {
    return getProcess().getResidentSetSize();
  }

  @Override
  public long getProcMemShare() {
    return 0;
  }

  @Override
  public long getProcMemSize() {
    return getProcess().getVirtualSize();
  }

  /**
   * getMemActualFree and getMemFree return the same value, OSHI's available physical memory.
   */
  @Override
  public long getMemActualFree()
  {
    return getMemory().getAvailable();
  }

  /**
   * Physical memory in use, taken as total minus available.
   */
  @Override
  public long getMemUsed()
  {
    GlobalMemory memory = getMemory();
    return memory.getTotal() - memory.getAvailable();
  }



  @Override
  public long getMemFree()
  {
    return getMemory().getAvailable();
  }

  /**
   * Truncates rather than rounds: 3 GiB available of 8 GiB is 37.5, reported as 37, and
   * getMemUsedPercent then reports 63, so the two always sum to 100.
   */
  @Override
  public int getMemFreePercent()
  {
    return (int)(((double)getMemFree() / getMemTotal()) * 100);
  }

  @Override
  public long getMemTotal()
  {
    return getMemory().getTotal();
  }
  /**
   * Adds swap in use to physical memory in use, so it equals getMemUsed only when no swap is in
   * use.
   */
  @Override
  public long getMemActualUsed()
  {
    GlobalMemory memory = getMemory();
    return memory.getSwapUsed() + (memory.getTotal() - memory.getAvailable());
  }

  @Override
  public int getMemUsedPercent()
  {
    return 100 - getMemFreePercent();
  }

  private GlobalMemory getMemory() {
    return systemInfo.getHardware().getMemory();
  }

  //Here is where we update the various totals.
  public void setConnectionInfo(Map<String, ConnectionInfo> connectionInfo)
  {
    // A name seen for the first time is registered as an MBean and stored. A known name has its
    // stored object refreshed from the new one, with per-connection kbit/s rates and per-type byte
    // deltas taken from the difference. Names missing from the map are unregistered, and then the
    // aggregate video byte total and its Mbps rate are derived. A null map leaves every figure
    // unchanged.
    if(connectionInfo != null)
    {
      // oldTotal ends as the current cumulative video bytes (sender writes plus receiver reads)
      // over every connection handled in this pass; registeredTotal is the share from connections
      // registered in this pass.
      long oldTotal = 0;
      long registeredTotal = 0;
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      Iterator<String> iterator = connectionInfo.keySet().iterator();
      //Iterate over the current connections
      while (iterator.hasNext())
      {
        String name = iterator.next();
        ConnectionInfo newInfo = connectionInfo.get(name);
        try
        {
          // The connection name becomes the MBean's name key, which the removal scan below reads
          // back to match beans against the incoming map.
          ObjectName objectName = new ObjectName("com.fennoza.server.streams:type=ConnectionInfo,name=" + name);
          if (!mbs.isRegistered(objectName))
          {
            mbs.registerMBean(newInfo, objectName);
            // A new connection's bytes go into both totals, so they also enter the rate baseline
            // below and add nothing to the rate on their first pass.
            long registeredBytes = "VideoSender".equals(newInfo.getType()) ? newInfo.getBytesWritten() : "VideoReceiver".equals(newInfo.getType()) ? newInfo.getBytesRead() : 0;
            oldTotal = oldTotal + registeredBytes;
            registeredTotal = registeredTotal + registeredBytes;
            this.connectionInfo.put(name, newInfo);
          }
          else
          {
            ConnectionInfo oldInfo = this.connectionInfo.get(name);
            // The old values must be captured before the attribute copy below, which overwrites
            // them with the new ones.
            long oldSampleTime = oldInfo.getSampleTime();
            long oldBytesRead = oldInfo.getBytesRead();
            long oldBytesWritten = oldInfo.getBytesWritten();
            //Use MBeanInfo to find getters for all attributes and marry up the same attributes from the old and the new, to update the existing MBean.
            MBeanInfo beanInfo = mbs.getMBeanInfo(objectName);
            for(int i = 0; i < beanInfo.getAttributes().length; i++)
            {
              try
              {
                //Lookup class type so setter and getter can be found
                String typeName = beanInfo.getAttributes()[i].getType();
                // Class.forName cannot resolve primitive type names such as "long", so those are
                // looked up in primitiveClassMap first.
                Class type = primitiveClassMap.get(typeName);
                if(type == null)
                {
                  type = Class.forName(typeName);
                }
                //Get attributeName, this allows subsequent use of get and set invokers
                String attributeName = beanInfo.getAttributes()[i].getName();
                // An attribute with no matching public setter on ConnectionInfo throws here; the
                // inner catch logs and skips just that attribute, so the rest are still copied.
                Method setMethod = ConnectionInfo.class.getMethod("set" + attributeName, type);
                Method getMethod = ConnectionInfo.class.getMethod("get" + attributeName);
                Object attribute = getMethod.invoke(newInfo);
                //Update the existing MBean
                setMethod.invoke(oldInfo, attribute);
              }
              catch(Exception e)
              {
                Slf4jLoggerManager.getSystemLogger().warn(e.getLocalizedMessage());
              }
            }
            long newSampleTime = newInfo.getSampleTime();
            long newBytesRead = newInfo.getBytesRead();
            long newBytesWritten = newInfo.getBytesWritten();
            String type = newInfo.getType();

            //Update the sent and received totals per type from the changes between the old and new MBean.
            long sampleDiff = newSampleTime - oldSampleTime;
            long dataSent = newBytesWritten - oldBytesWritten;
            long dataReceived = newBytesRead - oldBytesRead;

            // Bytes per second times 0.008 gives kilobits per second: 250,000 more bytes over
            // 2,000 ms is 125,000 B/s, stored as 1000.0.
            double sampleSeconds = sampleDiff / 1000.0;
            double sentRate =  (dataSent / sampleSeconds ) * 0.008;
            double receiveRate = (dataReceived / sampleSeconds ) * 0.008;
            oldInfo.setBytesWrittenDataRate(sentRate);
            oldInfo.setBytesReadDataRate(receiveRate);
            // Only the video types feed oldTotal; Control and DataChannel deltas go only into
            // their own counters.
            if("VideoSender".equals(type))
            {
              // oldTotal sums the cumulative bytes of video connections already known. Connections
              // registered in this pass are added to both the old and new totals when registered.
              oldTotal = oldTotal + newBytesWritten;
              videoSendBytes.addAndGet(dataSent);
            }
            if("VideoReceiver".equals(type))
            {
              oldTotal = oldTotal + newBytesRead;
              videoReceiveBytes.addAndGet(dataReceived);
            }
            if("Control".equals(type))
            {
              controlSendBytes.addAndGet(dataSent);
              controlReceiveBytes.addAndGet(dataReceived);
            }
            if("DataChannel".equals(type))
            {
              dataSendBytes.addAndGet(dataSent);
              dataReceiveBytes.addAndGet(dataReceived);
            }
          }
        }
        catch(Exception e)
        {
          Slf4jLoggerManager.getSystemLogger().warn(e.getLocalizedMessage());
        }
      }
      // The interval runs from the previous pass to now. On the first pass sampleTime is 0, so the
      // interval spans the whole epoch time and the first rate comes out close to zero.
      long oldSampleTime = sampleTime;
      sampleTime = System.currentTimeMillis();
      final double oldSampleSeconds = (sampleTime - oldSampleTime) / 1000.0;
      // Baseline for the rate: last pass's total plus the bytes of newly registered connections,
      // less (below) the last known bytes of vanished ones, so connections that come or go don't
      // show up as traffic.
      long oldDataTransmitAndReceiveTotal = dataTransmitAndReceive + registeredTotal;
      List<ObjectName> duplicateInfo = new ArrayList<ObjectName>();

      // A null name and a null query match every registered MBean; the class-name check then keeps
      // only ConnectionInfo beans.
      Set<ObjectInstance> set = mbs.queryMBeans(null, null);
      Iterator<ObjectInstance> iterator2 = set.iterator();
      //Create list of MBeans that are no longer active
      while(iterator2.hasNext())
      {
        ObjectInstance instance = iterator2.next();
        if(instance.getClassName().equals(ConnectionInfo.class.getName()))
        {
          ObjectName objectName = instance.getObjectName();
          String nameProperty = objectName.getKeyProperty("name");
          // The test is against the incoming map, not the stored one: a bean whose name is absent
          // in this pass counts as closed.
          if (!connectionInfo.containsKey(nameProperty))
          {
            // The stored object is the registered bean itself, so it holds that connection's byte
            // counts from its last refresh.
            ConnectionInfo oldInfo = this.connectionInfo.get(nameProperty);
            String connectionName = oldInfo.getName();
            if("VideoSender".equals(oldInfo.getType()))
            {
              long deadSenderTotal = oldInfo.getBytesWritten();
              Slf4jLoggerManager.getSystemLogger().info("removing " + deadSenderTotal + " from oldDataTransmitAndReceive for VideoSender " + connectionName);
              oldDataTransmitAndReceiveTotal = oldDataTransmitAndReceiveTotal - deadSenderTotal;
            }
            if("VideoReceiver".equals(oldInfo.getType()))
            {
              long deadReceiverTotal = oldInfo.getBytesRead();
              Slf4jLoggerManager.getSystemLogger().info("removing " + deadReceiverTotal + " from oldDataTransmitAndReceive for VideoReceiver " + connectionName);
              oldDataTransmitAndReceiveTotal = oldDataTransmitAndReceiveTotal - deadReceiverTotal;
            }
            duplicateInfo.add(objectName);
          }
        }
      }
      //Unregister the MBeans that are no longer active
      Iterator<ObjectName> targetsIterator = duplicateInfo.iterator();
      // Each unregister is tried on its own, so one failure is logged without leaving the
      // remaining beans registered.
      while (targetsIterator.hasNext())
      {
        try
        {

          ObjectName target = targetsIterator.next();
          mbs.unregisterMBean(target);
        }
        catch(Exception e)
        {
          Slf4jLoggerManager.getSystemLogger().warn(e.getLocalizedMessage());
        }
      }

      dataTransmitAndReceive = oldTotal;
      // Example: baseline 10,000,000 bytes, new total 12,500,000, 5 s since the last pass gives a
      // diff of 2,500,000, or 500,000 B/s, times 8e-06 = 4.0 Mbps. A negative diff is clamped to
      // 0.
      long diff = dataTransmitAndReceive - oldDataTransmitAndReceiveTotal;
      if(diff < 0)
      {
        diff = 0;
      }
      //bytes per second to megabits per second
      dataTransmitAndReceiveRateMbps = diff / oldSampleSeconds * 8e-06;
      // The peak time is the wall-clock moment of the pass that set the new maximum.
      if(dataTransmitAndReceiveRateMbps > peakDataTransmitAndReceiveRateMbps)
      {
        peakDataTransmitAndReceiveRateMbps = dataTransmitAndReceiveRateMbps;
        peakDataTransmitAndReceiveRateMbpsTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Maps the primitive type names reported by MBeanInfo to their Class objects for the reflective
   * setter lookup in setConnectionInfo.
   */
  private static Map<String,Class> primitiveClassMap;
  static
  {
    primitiveClassMap = new HashMap<String, Class>();
    primitiveClassMap.put("boolean", Boolean.TYPE);
    primitiveClassMap.put("byte", Byte.TYPE);
    primitiveClassMap.put("char", Character.TYPE);
    primitiveClassMap.put("double", Double.TYPE);
    primitiveClassMap.put("float", Float.TYPE);
    primitiveClassMap.put("int", Integer.TYPE);
    primitiveClassMap.put("long", Long.TYPE);
    primitiveClassMap.put("short", Short.TYPE);
    primitiveClassMap.put("void", Void.TYPE);
  }

  /**
   * Returns the list reference itself, not a copy; a caller that iterates it should lock on the
   * list as the counting getters do.
   */
  @Override
  public List<ControlSessionInfo> getControlSessionInfo()
  {
    synchronized (controlSessionInfoLock)
    {
      return controlSessionInfo;
    }
  }

  /**
   * Host-wide CPU load from OSHI's processor view, unlike getProcCpuPercent, which covers this
   * process only.
   */
  @Override
  public double getSysCpuPercent() {
    return systemInfo.getHardware().getProcessor().getSystemCpuLoad();
  }

  public void setControlSessionInfo(List<ControlSessionInfo> controlSessionInfo)
  {
    synchronized (controlSessionInfoLock)
    {
      this.controlSessionInfo = controlSessionInfo;
    }
  }

  /**
   * Compares the rounded aggregate rate with data_transmit_and_receive_threshold percent of
   * data_transmit_and_receive_max. For example, a max of 1000 and a threshold of 80 give 800, so a
   * rate of 812.5 triggers bandwidth adjustments through the controller. A setting that fails to
   * parse throws inside the try and is logged, and that round makes no adjustment.
   */
  public void doGracefulDegration()
  {
    try
    {
      String thresholdString = Configuration.getProperty("data_transmit_and_receive_max");
      String thresholdPercentString = Configuration.getProperty("data_transmit_and_receive_threshold");
      double threshold = Double.parseDouble(thresholdString);
      double percent = Double.parseDouble(thresholdPercentString);
      threshold = (percent / 100) * threshold;
      double transmitAndReceive = getDataTransmitAndReceiveRateMbps();
      if(transmitAndReceive > threshold)
      {
        Slf4jLoggerManager.getSystemLogger().debug("Graceful Degradation Threshold " + threshold + " exceeded by " + transmitAndReceive);
        NetworkServer.getInstance().m_controller.distributeBandwidthAdjusts();
      }
      else
      {
        Slf4jLoggerManager.getSystemLogger().debug("Graceful Degradation Threshold " + threshold + " not exceeded by " + transmitAndReceive);
      }
    }
    catch(Exception e)
    {
      Slf4jLoggerManager.getSystemLogger().warn(e.getLocalizedMessage());
    }
  }

  /**
   * Creates one java.util.Timer, whose single thread runs all three tasks in turn, each starting
   * at once. Poll intervals come from configuration in milliseconds, CPU sampling is fixed at one
   * second, and a non-numeric interval throws before any task is scheduled. The stats and
   * degradation tasks catch their own exceptions, since an exception escaping a TimerTask ends the
   * Timer thread and every task on it.
   */
  public void initialise()
  {
    StatsUpdateTask statsTask = new StatsUpdateTask(this);
    GracefulDegradationTask degradationTask = new GracefulDegradationTask(this);
    CpuUtilisationTask cpuTask = new CpuUtilisationTask(this);
    Timer timer = new Timer();
    int mbeanPollInterval = Integer.parseInt(Configuration.getProperty("mbean_poll_interval"));
    int degradationPollInterval = Integer.parseInt(Configuration.getProperty("graceful_degradation_poll_interval"));
    timer.schedule(statsTask, 0, mbeanPollInterval);
    timer.schedule(degradationTask, 0, degradationPollInterval);
    timer.schedule(cpuTask, 0, TimeUnit.SECONDS.toMillis(1));
  }
}
