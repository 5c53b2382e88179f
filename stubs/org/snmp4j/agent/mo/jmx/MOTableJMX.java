// Stand-in for SNMP4J-AgentJMX's org.snmp4j.agent.mo.jmx.MOTableJMX (that artifact is on no public registry):
// a table whose rows come from its model (a JMXTableModel reading MBeans), so it is never saved or restored.
package org.snmp4j.agent.mo.jmx;

import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableModel;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;

public class MOTableJMX<R extends MOTableRow, C extends MOColumn, M extends MOTableModel<R>> extends DefaultMOTable<R, C, M> {

  public MOTableJMX(OID oid, MOTableIndex indexDef, C[] columns, M model) {
    super(oid, indexDef, columns, model);
    setVolatile(true);
  }
}
