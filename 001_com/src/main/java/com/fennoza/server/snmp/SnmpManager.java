/*
 * Keeps one SNMP agent per process behind a lazily created singleton. initialise builds and starts
 * the agent once, then registers stop as a shutdown hook. If startup throws IOException, the field
 * stays null, so a later call can try again. Agent fills in BaseAgent's setup steps: it binds the
 * transport, registers TVIServerMIBImpl, installs the community, group, access and view rows, and
 * adds no USM users or notification targets. Both public methods are synchronized, so a start and
 * a stop cannot interleave.
 */
package com.fennoza.server.snmp;

import java.io.File;
import java.io.IOException;

import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.fennoza.server.Bootstrap;
import com.fennoza.utils.logger.Slf4jLoggerManager;

/**
 * Runs the SNMP agent that serves TVIServerMIBImpl (the Performance MBean's figures and the connection
 * table) over SNMP v1/v2c on UDP 127.0.0.1:1161, read-only to the community "public". Started by
 * NetworkServer when -Dcom.fennoza.server.snmp.enabled=true, stopped on shutdown.
 */
public class SnmpManager {

	static final String ADDRESS = "127.0.0.1";
	static final int PORT = 1161;
	static final String COMMUNITY = "public";
	/** The agent's engine boot counter, kept in the working directory. */
	private static final String BOOT_COUNTER_FILE = "snmp-agent-boots.cfg";

	/**
	 * Created on the first getInstance call, under the class lock, and never reset.
	 */
	private static SnmpManager instance;

	/**
	 * Non-null only after a successful start; guarded by this object's lock.
	 */
	private Agent agent;

	public static synchronized SnmpManager getInstance() {
		if (instance == null) {
			instance = new SnmpManager();
		}
		return instance;
	}

	private SnmpManager() {
	}

	public synchronized void initialise() {
		if (agent != null) {
			return;
		}
		try {
			Agent newAgent = new Agent();
			newAgent.start();
			agent = newAgent;
			// One hook is registered per successful start. After stop, a later initialise
			// registers another hook.
			Bootstrap.getShutdownService().registerShutdownHook(this::stop);
			Slf4jLoggerManager.getSystemLogger().info("SNMP agent listening on udp:" + ADDRESS + "/" + PORT);
		} catch (IOException e) {
			// The failure is logged and swallowed, so the server carries on without an SNMP agent.
			Slf4jLoggerManager.getSystemLogger().warn("Failed to start the SNMP agent: ", e);
		}
	}

	public synchronized void stop() {
		if (agent != null) {
			agent.stop();
			// Clearing the field lets initialise start a fresh agent, and makes a second stop,
			// such as the one from the shutdown hook, do nothing.
			agent = null;
		}
	}

	private static class Agent extends BaseAgent {

		private TVIServerMIBImpl mib;

		Agent() {
			// The boot counter file keeps the engine's boot count across restarts. The engine ID
			// is generated locally by MPv3 each time an Agent is built.
			super(new File(BOOT_COUNTER_FILE), null, new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));
		}

		void start() throws IOException {
			// These three BaseAgent steps run in this order. An IOException from any of them, such
			// as a failed bind, reaches initialise.
			init();
			finishInit();
			run();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void initTransportMappings() throws IOException {
			// A single UDP transport bound to the loopback address only, so other hosts cannot
			// reach the agent. The port is above 1024, so binding it needs no root rights.
			transportMappings = new TransportMapping[] { new DefaultUdpTransportMapping(new UdpAddress(ADDRESS + "/" + PORT)) };
		}

		@Override
		protected void registerManagedObjects() {
			// The MIB is kept in a field so unregisterManagedObjects removes the same objects.
			mib = new TVIServerMIBImpl(getNotificationOriginator());
			try {
				mib.registerMOs(server, null);
			} catch (DuplicateRegistrationException e) {
				// A duplicate registration is only logged, and the agent still starts.
				Slf4jLoggerManager.getSystemLogger().warn("SNMP objects already registered: ", e);
			}
		}

		@Override
		protected void unregisterManagedObjects() {
			mib.unregisterMOs(server, null);
		}

		@Override
		protected void addUsmUser(USM usm) {
			// v1/v2c community access only
		}

		@Override
		protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
			// no traps are sent
		}

		/** The community reads the system group and the server's own subtree; nothing is writable. */
		@Override
		protected void addViews(VacmMIB vacm) {
			// These names only link the group, access and view rows to one another, so each must
			// be spelled the same in every call below.
			OctetString group = new OctetString("v1v2group");
			OctetString readView = new OctetString("readView");
			vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString(COMMUNITY), group, StorageType.nonVolatile);
			vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString(COMMUNITY), group, StorageType.nonVolatile);
			// Only a read view is named. The empty write and notify view names leave nothing
			// settable or notifiable. NOAUTH_NOPRIV matches community access, which has no
			// authentication.
			vacm.addAccess(group, new OctetString(), SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
					MutableVACM.VACM_MATCH_EXACT, readView, new OctetString(), new OctetString(), StorageType.nonVolatile);
			vacm.addViewTreeFamily(readView, new OID("1.3.6.1.2.1.1"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
			vacm.addViewTreeFamily(readView, new OID("1.3.6.1.4.1.44533"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
		}

		@Override
		protected void addCommunities(SnmpCommunityMIB communityMIB) {
			// Values follow the community table's column order. The security name must equal the
			// one given to addGroup above, or the community maps to no group.
			Variable[] com2sec = {
					new OctetString(COMMUNITY),          // community name
					new OctetString(COMMUNITY),          // security name
					getAgent().getContextEngineID(),     // local engine ID
					new OctetString(),                   // default context
					new OctetString(),                   // transport tag
					new Integer32(StorageType.nonVolatile),
					new Integer32(RowStatus.active)
			};
			// The row is indexed by the community name as an implied-length sub-index; the true
			// argument omits the length prefix.
			communityMIB.getSnmpCommunityEntry().addRow(
					communityMIB.getSnmpCommunityEntry().createRow(new OctetString(COMMUNITY).toSubIndex(true), com2sec));
		}
	}
}
