// Stand-in for SNMP4J-AgentJMX's org.snmp4j.agent.mo.jmx.MBeanAttributeMOTableSupport (that artifact is on no
// public registry): builds a table's rows from the MBeans its MBeanAttributeMOTableInfo names, one row per
// MBean, one column per attribute, read afresh on each call.
package org.snmp4j.agent.mo.jmx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class MBeanAttributeMOTableSupport {

  private final MBeanServer server;
  private final Map<OID, MBeanAttributeMOTableInfo> tables = new ConcurrentHashMap<>();

  public MBeanAttributeMOTableSupport(MBeanServer server) {
    this.server = server;
  }

  /** Serves the table with the given entry OID from the MBeans info describes. */
  public void add(OID tableEntryOID, MBeanAttributeMOTableInfo info) {
    tables.put(tableEntryOID, info);
  }

  /** All current rows by index. */
  SortedMap<OID, DefaultMOMutableRow2PC> getRows(OID tableEntryOID, MOColumn[] columns) {
    SortedMap<OID, DefaultMOMutableRow2PC> rows = new TreeMap<>();
    MBeanAttributeMOTableInfo info = tables.get(tableEntryOID);
    if (info == null) {
      return rows;
    }
    List<Object> keys = new ArrayList<>();
    for (ObjectName name : server.queryNames(info.objectName, info.query)) {
      Object key = readKey(info, name);
      Variable[] values = readValues(info, name, columns);
      if (key != null && values != null) {
        keys.add(key);
        OID index = info.indexSupport.getRowIndex(key);
        rows.put(index, new DefaultMOMutableRow2PC(index, values));
      }
    }
    info.indexSupport.retainKeys(keys);
    return rows;
  }

  /** The row with the given index, or null. */
  DefaultMOMutableRow2PC getRow(OID tableEntryOID, OID index, MOColumn[] columns) {
    MBeanAttributeMOTableInfo info = tables.get(tableEntryOID);
    if (info == null) {
      return null;
    }
    Object key = info.indexSupport.getMappedIndex(index);
    if (key == null) {
      // Indexes are handed out as rows are listed; list them once in case this one is new.
      getRows(tableEntryOID, columns);
      key = info.indexSupport.getMappedIndex(index);
    }
    ObjectName name = key == null ? null : info.indexSupport.mapToRowMBean(key);
    if (name == null || !info.objectName.apply(name) || !server.isRegistered(name)) {
      return null;
    }
    Variable[] values = readValues(info, name, columns);
    return values == null ? null : new DefaultMOMutableRow2PC(index, values);
  }

  private Object readKey(MBeanAttributeMOTableInfo info, ObjectName name) {
    Object[] key = new Object[info.keys.length];
    try {
      for (int i = 0; i < key.length; i++) {
        key[i] = server.getAttribute(name, info.keys[i]);
        if (key[i] == null) {
          return null;
        }
      }
    }
    catch (JMException | JMRuntimeException e) {
      return null;
    }
    return key.length == 1 ? key[0] : Arrays.asList(key);
  }

  /** One value per column in the column's syntax, or null when the MBean is gone. */
  private Variable[] readValues(MBeanAttributeMOTableInfo info, ObjectName name, MOColumn[] columns) {
    Variable[] values = new Variable[columns.length];
    try {
      for (int i = 0; i < columns.length; i++) {
        Object value = server.getAttribute(name, info.columns[i].getName());
        values[i] = MBeanAttributeMOScalarSupport.toVariable(info.columns[i].transformFromNative(value),
                                                             AbstractVariable.createFromSyntax(columns[i].getSyntax()));
      }
    }
    catch (JMException | JMRuntimeException e) {
      return null;
    }
    return values;
  }
}
