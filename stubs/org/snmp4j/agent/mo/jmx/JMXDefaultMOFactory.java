// Stand-in for SNMP4J-AgentJMX's org.snmp4j.agent.mo.jmx.JMXDefaultMOFactory (that artifact is on no public
// registry): a DefaultMOFactory whose scalars read their value from the MBean attribute mapped to their OID
// on each request, and whose tables are MOTableJMX.
package org.snmp4j.agent.mo.jmx;

import javax.management.MBeanServer;

import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableModel;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class JMXDefaultMOFactory extends DefaultMOFactory {

  private final MBeanAttributeMOScalarSupport scalarSupport;

  /** Scalars read through scalarSupport, which reads the given MBean server. */
  public JMXDefaultMOFactory(MBeanServer server, MBeanAttributeMOScalarSupport scalarSupport) {
    this.scalarSupport = scalarSupport;
  }

  @Override
  public <V extends Variable> MOScalar<V> createScalar(OID id, MOAccess access, V value) {
    return new MOScalar<V>(id, access, value) {
      {
        setVolatile(true);
      }

      @Override
      @SuppressWarnings("unchecked")
      public V getValue() {
        return scalarSupport.isMapped(getOid()) ? (V) scalarSupport.getValue(getOid(), super.getValue()) : super.getValue();
      }
    };
  }

  /** No textual conventions are registered here, so the value is served as its plain syntax. */
  @Override
  public <V extends Variable> MOScalar<V> createScalar(OID id, MOAccess access, V value, String tcModuleName,
                                                       String textualConventionName) {
    return createScalar(id, access, value);
  }

  @Override
  public <R extends MOTableRow, M extends MOTableModel<R>> MOTable<R, MOColumn, M> createTable(
      OID oid, MOTableIndex indexDef, MOColumn[] columns, M model) {
    return new MOTableJMX<R, MOColumn, M>(oid, indexDef, columns, model);
  }
}
