/*
 * Exposes server performance figures and per-connection details over SNMP by reading them from the
 * platform MBean server. A fixed table maps scalar OIDs to attributes of the Performance MBean,
 * and a JMX-aware factory then builds the managed objects. A connection table is filled from every
 * ConnectionInfo MBean, with rows keyed by the "Name" attribute. The constructor runs this wiring
 * at once, after the superclass constructor has finished, so the superclass's connection entry
 * already exists. A malformed object name stops the remaining steps, and the error is only
 * printed.
 */
package com.fennoza.server.snmp;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.mo.jmx.JMXDefaultMOFactory;
import org.snmp4j.agent.mo.jmx.JMXTableModel;
import org.snmp4j.agent.mo.jmx.MBeanAttributeMOScalarSupport;
import org.snmp4j.agent.mo.jmx.MBeanAttributeMOTableInfo;
import org.snmp4j.agent.mo.jmx.MBeanAttributeMOTableSupport;
import org.snmp4j.agent.mo.jmx.types.TypedAttribute;
import org.snmp4j.agent.mo.jmx.util.AbstractSyntheticJMXIndexSupport;

public class TVIServerMIBImpl extends TVIServerMIB {
	
	/**
	 * Each row gives an OID and then either an attribute name with its Java class, or a single
	 * DoubleToLongType built from the attribute name, as the three Mbps rate rows use.
	 */
	private static final Object[][] PERFORMANCE_SCALAR_MBEANS_MAPPING = {
		{OID_VIEWER_COUNT,"ViewerCount",Integer.class},
		{OID_VIEWER_COUNT_PEAK,"ViewerCountPeak",Integer.class},
		{OID_VIEWER_COUNT_PEAK_TIME,"ViewerCountPeakTime",Long.class},
		{OID_ENCODER_COUNT,"EncoderCount",Integer.class},
		{OID_ENCODER_COUNT_PEAK,"EncoderCountPeak",Integer.class},
		{OID_ENCODER_COUNT_PEAK_TIME,"EncoderCountPeakTime",Long.class},
		{OID_INCOMING_STREAMS,"IncomingStreams",Integer.class},
		{OID_OUTGOING_STREAMS,"OutgoingStreams",Integer.class},
		{OID_WATCHED_OUTGOING_STREAMS,"WatchedOutgoingStreams",Integer.class},
		{OID_MUX_LINK_DATA_RECEIVED,"MuxLinkDataReceived",Long.class},
		{OID_MUX_LINK_DATA_SENT,"MuxLinkDataSent",Long.class},
		{OID_TCP_CHANNEL_DATA_RECEIVED,"TcpChannelDataReceived",Long.class},
		{OID_TCP_CHANNEL_DATA_SENT,"TcpChannelDataSent",Long.class},
		{OID_UDP_CONNECTION_MANAGER_DATA_RECEIVED,"UdpConnectionManagerDataReceived",Long.class},
		{OID_UDP_CONNECTION_MANAGER_DATA_SENT,"UdpConnectionManagerDataSent",Long.class},
		{OID_MEM_ACTUAL_FREE,"MemActualFree",Integer.class},
		{OID_MEM_ACTUAL_USED,"MemActualUsed",Integer.class},
		{OID_MEM_FREE,"MemFree",Integer.class},
		{OID_MEM_FREE_PERCENT,"MemFreePercent",Integer.class},
		{OID_MEM_TOTAL,"MemTotal",Integer.class},
		{OID_MEM_USED,"MemUsed",Integer.class},
		{OID_MEM_USED_PERCENT,"MemUsedPercent",Integer.class},
		{OID_PROC_CPU_LAST_TIME,"ProcCpuLastTime",Long.class},
		{OID_PROC_CPU_PERCENT,"ProcCpuPercent",Integer.class},
		{OID_PROC_CPU_START_TIME,"ProcCpuStartTime",Long.class},
		{OID_PROC_CPU_SYS_TIME,"ProcCpuSysTime",Long.class},
		{OID_PROC_CPU_TOTAL_TIME,"ProcCpuTotalTime",Long.class},
		{OID_PROC_CPU_USER_TIME,"ProcCpuUserTime",Long.class},
		{OID_PROC_MEM_RESIDENT,"ProcMemResident",Long.class},
		{OID_PROC_MEM_SIZE,"ProcMemSize",Long.class},
		{OID_DATA_TRANSMIT_AND_RECEIVE, "DataTransmitAndReceive", Long.class},
		{OID_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS, new DoubleToLongType("DataTransmitAndReceiveRateMbps")},
		{OID_PEAK_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS, new DoubleToLongType("PeakDataTransmitAndReceiveRateMbps")},
		{OID_PEAK_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS_TIME, "PeakDataTransmitAndReceiveRateMbpsTime", Long.class},
	};
	

	private NotificationOriginator notificationOriginator;

	public TVIServerMIBImpl(NotificationOriginator notificationOriginator) {
		this.notificationOriginator = notificationOriginator;
		addTVIServerMibInstrumentaton();
	}
	
	private void addTVIServerMibInstrumentaton() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			MBeanAttributeMOTableSupport tableSupport = new MBeanAttributeMOTableSupport(server);
			MBeanAttributeMOScalarSupport scalarSupport = new MBeanAttributeMOScalarSupport(server);
			JMXDefaultMOFactory factory = new JMXDefaultMOFactory(server, scalarSupport);
			// The scalar mappings are added to scalarSupport before createMO runs, and the factory
			// passed to createMO is built on that same support.
			scalarSupport.addAll(new ObjectName("com.fennoza.server:type=Performance"), PERFORMANCE_SCALAR_MBEANS_MAPPING);
			createMO(factory);
			// The trailing ",*" makes this a pattern rather than one name, so it matches every
			// ConnectionInfo MBean whatever its other key properties are, and each match can
			// become a row.
			ObjectName objectName = new ObjectName("com.fennoza.server.streams:type=ConnectionInfo,*");
			// The attributes listed here become the table's columns, and the String array names
			// "Name" as the index; the synthetic index support below turns an index back into the
			// row's MBean name.
			MBeanAttributeMOTableInfo info = new MBeanAttributeMOTableInfo(objectName,null,
					new TypedAttribute[] {
							new TypedAttribute("Name",String.class),
							new TypedAttribute("BytesRead",Long.class),
							new DoubleToLongType("BytesReadDataRate"),
							new TypedAttribute("BytesWritten",Long.class),
							new DoubleToLongType("BytesWrittenDataRate"),
							new TypedAttribute("Client",String.class),
							new TypedAttribute("ClientID",Long.class),
							new TypedAttribute("Protocol",String.class),
							new TypedAttribute("SampleTime",Long.class),
							new TypedAttribute("StartTime",Long.class),
							new TypedAttribute("State",String.class),
							new TypedAttribute("Stream",String.class),
							new TypedAttribute("StreamID",Long.class),
							new TypedAttribute("Type",String.class)
					},new String[] {"Name"},new AbstractSyntheticJMXIndexSupport() {
						
						@Override
						public ObjectName mapToRowMBean(Object mappedIndex) {
							try {
								// Rebuilds the row MBean name from the index value, e.g. "conn1"
								// gives "com.fennoza.server.streams:type=ConnectionInfo,name=conn1".
								// An index that is not a legal ObjectName value returns null.
								return new ObjectName("com.fennoza.server.streams:type=ConnectionInfo,name="+mappedIndex);
							} catch (Exception e) {
								e.printStackTrace();
								return null;
							}
						}
					});
			// The table info must be registered under the entry OID before the model is built,
			// because the model reads its rows through tableSupport.
			tableSupport.add(TVIServerMIB.OID_CONNECTION_ENTRY, info);
			// Uses the column definitions already held by the superclass's connection entry, so
			// the JMX attributes above line up with those existing columns.
			JMXTableModel ConnectionEntryModel = JMXTableModel.getDefaultInstance(OID_CONNECTION_ENTRY,tableSupport,super.getConnectionEntry().getColumns());
			super.getConnectionEntry().setModel(ConnectionEntryModel);
		} catch (MalformedObjectNameException e) {
			// Reached only if one of the fixed names above fails to parse; any step after the
			// failure, such as setting the table model, does not run.
			e.printStackTrace();
		}
	}
	
}
