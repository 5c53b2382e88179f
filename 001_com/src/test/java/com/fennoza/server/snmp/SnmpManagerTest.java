/*
 * Checks that the SNMP agent, started after the Performance singleton exists, answers a v2c GET
 * for the memory-total OID with the same value Performance reports. The test reaches the agent
 * over UDP through its own SNMP4J session, using the agent's published address, port and
 * community.
 */
package com.fennoza.server.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.fennoza.server.Performance;

public class SnmpManagerTest {

	/**
	 * The agent is a process-wide singleton, so it is stopped after every test, including one that
	 * fails.
	 */
	@After
	public void stopAgent() {
		SnmpManager.getInstance().stop();
	}

	@Test
	public void getReturnsPerformanceAttribute() throws Exception {
		// As NetworkServer does: the Performance MBean is registered, then the agent started.
		Performance performance = Performance.getInstance();
		SnmpManager.getInstance().initialise();

		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			snmp.listen();
			CommunityTarget<UdpAddress> target = new CommunityTarget<>(
					new UdpAddress(SnmpManager.ADDRESS + "/" + SnmpManager.PORT), new OctetString(SnmpManager.COMMUNITY));
			target.setVersion(SnmpConstants.version2c);
			// With no answer within 5000 ms, getResponse is null and the first assertion fails
			// with its message.
			target.setTimeout(5000);
			PDU pdu = new PDU(PDU.GET, java.util.Collections.singletonList(new VariableBinding(TVIServerMIB.OID_MEM_TOTAL)));

			ResponseEvent<UdpAddress> event = snmp.get(pdu, target);

			assertNotNull("no response from the agent", event.getResponse());
			assertEquals(PDU.noError, event.getResponse().getErrorStatus());
			// The answer's first variable binding is read as a long and compared with the live
			// attribute.
			assertEquals(performance.getMemTotal(), event.getResponse().get(0).getVariable().toLong());
		} finally {
			snmp.close();
		}
	}
}
