/*
 * Defines an SNMP4J managed-object group that publishes server statistics over SNMP: 33 scalars
 * under the enterprise subtree 1.3.6.1.4.1.44533.1.1.1 and one connection table under
 * 1.3.6.1.4.1.44533.1.1.2.110. The factory constructor calls createMO, which builds every scalar
 * and then the table. After that, registerMOs and unregisterMOs add or remove the same objects on
 * an MOServer under one context. The scalars start at zero, and the class itself never writes new
 * values. Callers get the table through getConnectionEntry to fill in rows.
 */
package com.fennoza.server.snmp;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableIndexValidator;
import org.snmp4j.agent.mo.MOTableModel;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.agent.mo.jmx.MOTableJMX;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;

public class TVIServerMIB implements MOGroup {
	/**
	 * Holds the SNMP4J default factory singleton. The object-building path below uses the factory
	 * passed to the constructor instead.
	 */
	private MOFactory moFactory = DefaultMOFactory.getInstance();
	/**
	 * Every scalar OID ends in .0, the SNMP instance suffix for a scalar, and its next-to-last arc
	 * is the object's number in this group. The numbers have gaps: 15 jumps to 25, 28 jumps to 30,
	 * and 55 jumps to 59, then 61. A new scalar needs a number no other object here uses.
	 * Otherwise registering the group fails with DuplicateRegistrationException.
	 */
	public static final OID OID_VIEWER_COUNT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 1, 0});
	public static final OID OID_VIEWER_COUNT_PEAK = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 2, 0});
	public static final OID OID_VIEWER_COUNT_PEAK_TIME = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 3, 0});
	public static final OID OID_ENCODER_COUNT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 4, 0});
	public static final OID OID_ENCODER_COUNT_PEAK = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 5, 0});
	public static final OID OID_ENCODER_COUNT_PEAK_TIME = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 6, 0});
	public static final OID OID_INCOMING_STREAMS = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 7, 0});
	public static final OID OID_OUTGOING_STREAMS = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 8, 0});
	public static final OID OID_WATCHED_OUTGOING_STREAMS = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 9, 0});
	public static final OID OID_MUX_LINK_DATA_RECEIVED = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 10, 0});
	public static final OID OID_MUX_LINK_DATA_SENT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 11, 0});
	public static final OID OID_TCP_CHANNEL_DATA_RECEIVED = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 12, 0});
	public static final OID OID_TCP_CHANNEL_DATA_SENT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 13, 0});
	public static final OID OID_UDP_CONNECTION_MANAGER_DATA_RECEIVED = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 14, 0});
	public static final OID OID_UDP_CONNECTION_MANAGER_DATA_SENT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 15, 0});
	public static final OID OID_MEM_ACTUAL_FREE = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 25, 0});
	public static final OID OID_MEM_ACTUAL_USED = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 26, 0});
	public static final OID OID_MEM_FREE = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 27, 0});
	public static final OID OID_MEM_FREE_PERCENT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 28, 0});
	public static final OID OID_MEM_TOTAL = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 30, 0});
	public static final OID OID_MEM_USED = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 31, 0});
	public static final OID OID_MEM_USED_PERCENT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 32, 0});
	public static final OID OID_PROC_CPU_LAST_TIME = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 50, 0});
	public static final OID OID_PROC_CPU_PERCENT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 51, 0});
	public static final OID OID_PROC_CPU_START_TIME = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 52, 0});
	public static final OID OID_PROC_CPU_SYS_TIME = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 53, 0});
	public static final OID OID_PROC_CPU_TOTAL_TIME = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 54, 0});
	public static final OID OID_PROC_CPU_USER_TIME = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 55, 0});
	//Process memory
	public static final OID OID_PROC_MEM_RESIDENT = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 59, 0});
	public static final OID OID_PROC_MEM_SIZE = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 61, 0});
	public static final OID OID_DATA_TRANSMIT_AND_RECEIVE = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 62, 0});
	public static final OID OID_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 63, 0});
	public static final OID OID_PEAK_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 64, 0});
	public static final OID OID_PEAK_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS_TIME = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 1, 65, 0});
	
	
	/**
	 * The module and convention names are passed together as the last two arguments of
	 * createScalar. The factory resolves them as a textual convention, which it may use to build a
	 * specialised scalar for the millisecond timestamp values.
	 */
	private static final String TC_DB_MIB = "DB-MIB";
	private static final String TC_TIMEMILLIS64TC = "TimeMillis64TC";
	private static final String TC_POSITIVE32TC = "Positive32TC";
	
	
	/**
	 * Each scalar field is assigned once in createMO, registered in registerMOs and unregistered
	 * in unregisterMOs. A new scalar has to be added in all three places, or it is either never
	 * published or left registered after teardown.
	 */
	private MOScalar viewerCount;
	private MOScalar viewerCountPeak;
	private MOScalar viewerCountPeakTime;
	private MOScalar encoderCount;
	private MOScalar encoderCountPeak;
	private MOScalar encoderCountPeakTime;
	private MOScalar incomingStreams;
	private MOScalar outgoingStreams;
	private MOScalar watchedOutgoingStreams;
	private MOScalar muxLinkDataReceived;
	private MOScalar muxLinkDataSent;
	private MOScalar tcpChannelDataReceived;
	private MOScalar tcpChannelDataSent;
	private MOScalar udpConnectionManagerDataReceived;
	private MOScalar udpConnectionManagerDataSent;
	private MOScalar memActualFree;
	private MOScalar memActualUsed;
	private MOScalar memFree;
	private MOScalar memFreePercent;
	private MOScalar memTotal;
	private MOScalar memUsed;
	private MOScalar memUsedPercent;
	private MOScalar procCpuPercent;
	private MOScalar procCpuStartTime;
	private MOScalar procCpuSysTime;
	private MOScalar procCpuTotalTime;
	private MOScalar procCpuUserTime;
	private MOScalar procMemResident;
	private MOScalar procMemSize;
	private MOScalar dataTransmitAndReceive;
	private MOScalar dataTransmitAndReceiveRateMbps;
	private MOScalar peakDataTransmitAndReceiveRateMbps;
	private MOScalar peakDataTransmitAndReceiveRateMbpsTime;
	
	/**
	 * The entry OID ends in .1 under table .110. Each COL_ number below is added to it as the
	 * column sub-identifier, followed by the row index, to form an instance OID.
	 */
	public static final OID OID_CONNECTION_ENTRY = new OID(new int[]{1, 3, 6, 1, 4, 1, 44533, 1, 1, 2, 110, 1});
	/**
	 * The column numbers run from 2 to 15 without gaps. Keep them ascending to match their
	 * positions in the column array built in createConnectionEntry.
	 */
	public static final int COL_CONNECTION_NAME = 2;
	public static final int COL_CONNECTION_BYTES_READ = 3;
	public static final int COL_CONNECTION_BYTES_READ_DATA_RATE = 4;
	public static final int COL_CONNECTION_BYTES_WRITTEN = 5;
	public static final int COL_CONNECTION_BYTES_WRITTEN_DATA_RATE = 6;
	public static final int COL_CONNECTION_CLIENT = 7;
	public static final int COL_CONNECTION_CLIENT_ID = 8;
	public static final int COL_CONNECTION_PROTOCOL = 9;
	public static final int COL_CONNECTION_SAMPLE_TIME = 10;
	public static final int COL_CONNECTION_START_TIME = 11;
	public static final int COL_CONNECTION_STATE = 12;
	public static final int COL_CONNECTION_STREAM = 13;
	public static final int COL_CONNECTION_STREAM_ID = 14;
	public static final int COL_CONNECTION_TYPE = 15;
	/**
	 * Each IDX_ value is the column's position in the array passed to the factory, which is its
	 * COL_ value minus 2. For example, COL_CONNECTION_STATE is 12, so IDX_CONNECTION_STATE is 10
	 * and the state column sits at columns[10]. Code that reads or writes row values by position
	 * uses these constants.
	 */
	public static final int IDX_CONNECTION_NAME = 0;
	public static final int IDX_CONNECTION_BYTES_READ = 1;
	public static final int IDX_CONNECTION_BYTES_READ_DATA_RATE = 2;
	public static final int IDX_CONNECTION_BYTES_WRITTEN = 3;
	public static final int IDX_CONNECTION_BYTES_WRITTEN_DATA_RATE = 4;
	public static final int IDX_CONNECTION_CLIENT = 5;
	public static final int IDX_CONNECTION_CLIENT_ID = 6;
	public static final int IDX_CONNECTION_PROTOCOL = 7;
	public static final int IDX_CONNECTION_SAMPLE_TIME = 8;
	public static final int IDX_CONNECTION_START_TIME = 9;
	public static final int IDX_CONNECTION_STATE = 10;
	public static final int IDX_CONNECTION_STREAM = 11;
	public static final int IDX_CONNECTION_STREAM_ID = 12;
	public static final int IDX_CONNECTION_TYPE = 13;
	/**
	 * Index parts, the index built from them, the table that gets registered and the model holding
	 * its rows. All four are null until createConnectionEntry runs.
	 */
	private MOTableSubIndex[] connectionEntryIndexes;
	private MOTableIndex connectionEntryIndex;
	private MOTableJMX<DefaultMOMutableRow2PC,MOColumn,MOTableModel<DefaultMOMutableRow2PC>> connectionEntry;
	private MOTableModel<DefaultMOMutableRow2PC> connectionEntryModel;
	
	/**
	 * Leaves every managed object null. A subclass using this constructor must call createMO
	 * before registerMOs or getConnectionEntry, or they receive null objects.
	 */
	protected TVIServerMIB() {
		
	}
	
	/**
	 * Builds all scalars and the table at once, so the object is ready for registerMOs as soon as
	 * construction returns.
	 */
	public TVIServerMIB(MOFactory factory) {
		createMO(factory);
	}
	
	/**
	 * Builds the connection table from three parts. The index is one Integer32 sub-index, the
	 * columns are 14 read-only columns, and the model holds the rows. The table object is then
	 * created on top of the model and stored in connectionEntry for registration.
	 */
	private void createConnectionEntry(MOFactory factory) {
		// The sub-index has Integer32 syntax with a minimum and maximum length of 1. A row index
		// is therefore exactly one sub-identifier, so a row numbered 7 has instance OIDs ending in
		// .7.
		connectionEntryIndexes = new MOTableSubIndex[] {
        		factory.createSubIndex(null, SMIConstants.SYNTAX_INTEGER32, 1, 1)
        };
        // every index is accepted
        connectionEntryIndex = factory.createIndex(connectionEntryIndexes, false, new MOTableIndexValidator() {
            public boolean isValidIndex(OID index) {
                return true;
            }
        });
        
        // access 9: read-only
        MOColumn[] columns = new MOColumn[14];
        // Names, client, protocol, state, stream and type are octet strings, while counts, rates,
        // ids and times are Counter64. Whoever fills in a row must supply values of these
        // syntaxes.
        columns[0] = factory.createColumn(COL_CONNECTION_NAME, SMIConstants.SYNTAX_OCTET_STRING, factory.createAccess(9));
        columns[1] = factory.createColumn(COL_CONNECTION_BYTES_READ, SMIConstants.SYNTAX_COUNTER64, factory.createAccess(9));
        columns[2] = factory.createColumn(COL_CONNECTION_BYTES_READ_DATA_RATE, SMIConstants.SYNTAX_COUNTER64, factory.createAccess(9));
        columns[3] = factory.createColumn(COL_CONNECTION_BYTES_WRITTEN, SMIConstants.SYNTAX_COUNTER64, factory.createAccess(9));
        columns[4] = factory.createColumn(COL_CONNECTION_BYTES_WRITTEN_DATA_RATE, SMIConstants.SYNTAX_COUNTER64, factory.createAccess(9));
        columns[5] = factory.createColumn(COL_CONNECTION_CLIENT, SMIConstants.SYNTAX_OCTET_STRING, factory.createAccess(9));
        columns[6] = factory.createColumn(COL_CONNECTION_CLIENT_ID, SMIConstants.SYNTAX_COUNTER64, factory.createAccess(9));
        columns[7] = factory.createColumn(COL_CONNECTION_PROTOCOL, SMIConstants.SYNTAX_OCTET_STRING, factory.createAccess(9));
        columns[8] = factory.createColumn(COL_CONNECTION_SAMPLE_TIME, SMIConstants.SYNTAX_COUNTER64, factory.createAccess(9));
        columns[9] = factory.createColumn(COL_CONNECTION_START_TIME, SMIConstants.SYNTAX_COUNTER64, factory.createAccess(9));
        columns[10] = factory.createColumn(COL_CONNECTION_STATE, SMIConstants.SYNTAX_OCTET_STRING, factory.createAccess(9));
        columns[11] = factory.createColumn(COL_CONNECTION_STREAM, SMIConstants.SYNTAX_OCTET_STRING, factory.createAccess(9));
        columns[12] = factory.createColumn(COL_CONNECTION_STREAM_ID, SMIConstants.SYNTAX_COUNTER64, factory.createAccess(9));
        columns[13] = factory.createColumn(COL_CONNECTION_TYPE, SMIConstants.SYNTAX_OCTET_STRING, factory.createAccess(9));
        // The table is created with the same OID, index and columns used for the model, so the
        // rows held in the model are the rows the table serves.
        connectionEntryModel = factory.createTableModel(OID_CONNECTION_ENTRY, connectionEntryIndex, columns);
        // The cast means the factory passed in must create MOTableJMX tables. Any other table type
        // throws ClassCastException here and construction fails.
        connectionEntry = (MOTableJMX)factory.createTable(OID_CONNECTION_ENTRY, connectionEntryIndex, columns, connectionEntryModel);
        
	}
	
	// access 9: read-only, 11: read-write
	protected void createMO(MOFactory factory) {
		// Creates every scalar with a zero value from new Integer32() or new Counter64(), so a
		// query before the first update returns 0. Counts and percentages use Integer32, while
		// byte totals, memory sizes, CPU times and rates use Counter64.
		viewerCount = factory.createScalar(OID_VIEWER_COUNT, 
										   factory.createAccess(9), 
										   new Integer32());
		// The peak values are created with access 11, unlike the current counts next to them,
		// which use access 9.
		viewerCountPeak = factory.createScalar(OID_VIEWER_COUNT_PEAK, 
											   factory.createAccess(11), 
											   new Integer32());
		// Peak timestamps are Counter64 values tagged with the millisecond time convention. This
		// is the five-argument createScalar overload, the only one that carries the textual
		// convention names.
		viewerCountPeakTime = factory.createScalar(OID_VIEWER_COUNT_PEAK_TIME, 
									   			   factory.createAccess(11), 
									   			   new Counter64(), 
									   			   TC_DB_MIB, 
									   			   TC_TIMEMILLIS64TC);
		encoderCount = factory.createScalar(OID_ENCODER_COUNT, 
										    factory.createAccess(9), 
										    new Integer32());
		encoderCountPeak = factory.createScalar(OID_ENCODER_COUNT_PEAK, 
												factory.createAccess(11), 
												new Integer32());
		encoderCountPeakTime = factory.createScalar(OID_ENCODER_COUNT_PEAK_TIME, 
									   			    factory.createAccess(11), 
									   			    new Counter64(), 
									   			    TC_DB_MIB, 
									   			    TC_TIMEMILLIS64TC);
		incomingStreams = factory.createScalar(OID_INCOMING_STREAMS, 
											   factory.createAccess(9), 
											   new Integer32());
		outgoingStreams = factory.createScalar(OID_OUTGOING_STREAMS, 
											   factory.createAccess(9), 
											   new Integer32());
		watchedOutgoingStreams = factory.createScalar(OID_WATCHED_OUTGOING_STREAMS, 
				   					   				  factory.createAccess(9), 
				   					   				  new Integer32());
		muxLinkDataReceived = factory.createScalar(OID_MUX_LINK_DATA_RECEIVED, 
												   factory.createAccess(9), 
												   new Counter64());
		muxLinkDataSent = factory.createScalar(OID_MUX_LINK_DATA_SENT, 
				 							   factory.createAccess(9), 
				 							   new Counter64());
		tcpChannelDataReceived = factory.createScalar(OID_TCP_CHANNEL_DATA_RECEIVED, 
				   									  factory.createAccess(9), 
				   									  new Counter64());
		tcpChannelDataSent = factory.createScalar(OID_TCP_CHANNEL_DATA_SENT, 
				 								  factory.createAccess(9), 
				 								  new Counter64());
		udpConnectionManagerDataReceived = factory.createScalar(OID_UDP_CONNECTION_MANAGER_DATA_RECEIVED, 
														 		factory.createAccess(9), 
														 		new Counter64());
		udpConnectionManagerDataSent = factory.createScalar(OID_UDP_CONNECTION_MANAGER_DATA_SENT, 
					 										factory.createAccess(9), 
					 										new Counter64());
		memActualFree = factory.createScalar(OID_MEM_ACTUAL_FREE, 
											 factory.createAccess(9), 
											 new Counter64());
		memActualUsed = factory.createScalar(OID_MEM_ACTUAL_USED, 
				 							 factory.createAccess(9), 
				 							 new Counter64());
		memFree = factory.createScalar(OID_MEM_FREE, 
									   factory.createAccess(9), 
									   new Counter64());
		// Memory and CPU percentages are Integer32, unlike the absolute memory figures around
		// them, which are Counter64.
		memFreePercent = factory.createScalar(OID_MEM_FREE_PERCENT, 
											  factory.createAccess(9), 
											  new Integer32());
		memTotal = factory.createScalar(OID_MEM_TOTAL, 
									    factory.createAccess(9), 
									    new Counter64());
		memUsed = factory.createScalar(OID_MEM_USED, 
									   factory.createAccess(9), 
									   new Counter64());
		memUsedPercent = factory.createScalar(OID_MEM_USED_PERCENT, 
											  factory.createAccess(9), 
											  new Integer32());
		procCpuPercent = factory.createScalar(OID_PROC_CPU_PERCENT, 
											  factory.createAccess(9), 
											  new Integer32());
		procCpuStartTime = factory.createScalar(OID_PROC_CPU_START_TIME, 
				   								factory.createAccess(9), 
				   								new Counter64());
		procCpuSysTime = factory.createScalar(OID_PROC_CPU_SYS_TIME, 
				   							  factory.createAccess(9), 
				   							  new Counter64());
		procCpuTotalTime = factory.createScalar(OID_PROC_CPU_TOTAL_TIME, 
				 								factory.createAccess(9), 
				 								new Counter64());
		procCpuUserTime = factory.createScalar(OID_PROC_CPU_USER_TIME, 
				   							   factory.createAccess(9), 
				   							   new Counter64());
		procMemResident = factory.createScalar(OID_PROC_MEM_RESIDENT, 
				  							   factory.createAccess(9), 
				  							   new Counter64());
		procMemSize = factory.createScalar(OID_PROC_MEM_SIZE, 
										   factory.createAccess(9), 
										   new Counter64());
		dataTransmitAndReceive = factory.createScalar(OID_DATA_TRANSMIT_AND_RECEIVE, 
									   				  factory.createAccess(9), 
									   				  new Counter64());
		dataTransmitAndReceiveRateMbps = factory.createScalar(OID_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS, 
												 			  factory.createAccess(9), 
												 			  new Counter64());
		// Both peak rate objects use access 11, as the viewer and encoder peaks do. Only their
		// timestamp uses a plain Counter64 here, with no textual convention.
		peakDataTransmitAndReceiveRateMbps = factory.createScalar(OID_PEAK_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS, 
					   				   									 factory.createAccess(11), 
					   				   									 new Counter64());
		peakDataTransmitAndReceiveRateMbpsTime = factory.createScalar(OID_PEAK_DATA_TRANSMIT_AND_RECEIVE_RATE_MBPS_TIME, 
									   				   						 factory.createAccess(11), 
									   				   						 new Counter64());
		// The table is built last, after all scalars, using the same factory.
		createConnectionEntry(factory);
	}
	
	/**
	 * Registers all 33 scalars and then the table under one context. There is no try block, so if
	 * a registration throws DuplicateRegistrationException, the method stops there. Objects
	 * registered before that point stay registered, and the remaining objects are never
	 * registered.
	 */
	public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException {
		server.register(viewerCount, context);
		server.register(viewerCountPeak, context);
	    server.register(viewerCountPeakTime, context);
	    server.register(encoderCount, context);
	    server.register(encoderCountPeak, context);
	    server.register(encoderCountPeakTime, context);
	    server.register(incomingStreams, context);
	    server.register(outgoingStreams, context);
	    server.register(watchedOutgoingStreams, context);
	    server.register(muxLinkDataReceived, context);
	    server.register(muxLinkDataSent, context);
	    server.register(tcpChannelDataReceived, context);
	    server.register(tcpChannelDataSent, context);
	    server.register(udpConnectionManagerDataReceived, context);
	    server.register(udpConnectionManagerDataSent, context);
	    server.register(memActualFree, context);
	    server.register(memActualUsed, context);
	    server.register(memFree, context);
	    server.register(memFreePercent, context);
	    server.register(memTotal, context);
	    server.register(memUsed, context);
	    server.register(memUsedPercent, context);
	    server.register(procCpuPercent, context);
	    server.register(procCpuStartTime, context);
	    server.register(procCpuSysTime, context);
	    server.register(procCpuTotalTime, context);
	    server.register(procCpuUserTime, context);
	    server.register(procMemResident, context);
	    server.register(procMemSize, context);
	    server.register(dataTransmitAndReceive, context);
	    server.register(dataTransmitAndReceiveRateMbps, context);
	    server.register(peakDataTransmitAndReceiveRateMbps, context);
	    server.register(peakDataTransmitAndReceiveRateMbpsTime, context);
		server.register(connectionEntry, context);
	}
	
	  
	/**
	 * Removes the same 34 objects registerMOs adds, in the same order. To undo a registration, the
	 * context passed in must match the one used to register.
	 */
	public void unregisterMOs(MOServer server, org.snmp4j.smi.OctetString context) {
		server.unregister(viewerCount, context);
		server.unregister(viewerCountPeak, context);
		server.unregister(viewerCountPeakTime, context);
		server.unregister(encoderCount, context);
		server.unregister(encoderCountPeak, context);
		server.unregister(encoderCountPeakTime, context);
		server.unregister(incomingStreams, context);
		server.unregister(outgoingStreams, context);
		server.unregister(watchedOutgoingStreams, context);
		server.unregister(muxLinkDataReceived, context);
		server.unregister(muxLinkDataSent, context);
		server.unregister(tcpChannelDataReceived, context);
		server.unregister(tcpChannelDataSent, context);
		server.unregister(udpConnectionManagerDataReceived, context);
	    server.unregister(udpConnectionManagerDataSent, context);
	    server.unregister(memActualFree, context);
	    server.unregister(memActualUsed, context);
	    server.unregister(memFree, context);
	    server.unregister(memFreePercent, context);
	    server.unregister(memTotal, context);
	    server.unregister(memUsed, context);
	    server.unregister(memUsedPercent, context);
	    server.unregister(procCpuPercent, context);
	    server.unregister(procCpuStartTime, context);
	    server.unregister(procCpuSysTime, context);
	    server.unregister(procCpuTotalTime, context);
	    server.unregister(procCpuUserTime, context);
	    server.unregister(procMemResident, context);
	    server.unregister(procMemSize, context);
	    server.unregister(dataTransmitAndReceive, context);
	    server.unregister(dataTransmitAndReceiveRateMbps, context);
	    server.unregister(peakDataTransmitAndReceiveRateMbps, context);
	    server.unregister(peakDataTransmitAndReceiveRateMbpsTime, context);
		server.unregister(connectionEntry, context);
	}

	/**
	 * Returns the live table built in createConnectionEntry, through which callers reach the rows
	 * it serves. It is null when the protected constructor was used and createMO has not yet run.
	 */
	public MOTableJMX<DefaultMOMutableRow2PC, MOColumn, MOTableModel<DefaultMOMutableRow2PC>> getConnectionEntry() {
		return connectionEntry;
	}
	
	
}
