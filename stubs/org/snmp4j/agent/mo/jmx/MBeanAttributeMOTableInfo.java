// Stand-in for SNMP4J-AgentJMX's org.snmp4j.agent.mo.jmx.MBeanAttributeMOTableInfo (that artifact is on no
// public registry): which MBeans make up a table's rows, which of their attributes fill the columns (in
// column order), which attributes form the row key, and how keys map to row indexes.
package org.snmp4j.agent.mo.jmx;

import javax.management.ObjectName;
import javax.management.QueryExp;

import org.snmp4j.agent.mo.jmx.types.TypedAttribute;
import org.snmp4j.agent.mo.jmx.util.AbstractSyntheticJMXIndexSupport;

public class MBeanAttributeMOTableInfo {

  final ObjectName objectName;
  final QueryExp query;
  final TypedAttribute[] columns;
  final String[] keys;
  final AbstractSyntheticJMXIndexSupport indexSupport;

  /**
   * @param objectName   name pattern of the row MBeans
   * @param query        further filter on the MBeans matching the pattern, or null for none
   * @param columns      one attribute per table column, in column order
   * @param keys         attributes whose values form the row key
   * @param indexSupport maps row keys to row indexes and MBeans
   */
  public MBeanAttributeMOTableInfo(ObjectName objectName, QueryExp query, TypedAttribute[] columns,
                                   String[] keys, AbstractSyntheticJMXIndexSupport indexSupport) {
    this.objectName = objectName;
    this.query = query;
    this.columns = columns;
    this.keys = keys;
    this.indexSupport = indexSupport;
  }
}
