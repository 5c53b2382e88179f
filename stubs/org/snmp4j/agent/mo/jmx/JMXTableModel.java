// Stand-in for SNMP4J-AgentJMX's org.snmp4j.agent.mo.jmx.JMXTableModel (that artifact is on no public
// registry): a read-only table model whose rows are read from MBeans through an MBeanAttributeMOTableSupport
// each time they are asked for.
package org.snmp4j.agent.mo.jmx;

import java.util.Iterator;
import java.util.SortedMap;

import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOTableModel;
import org.snmp4j.smi.OID;

public class JMXTableModel implements MOTableModel<DefaultMOMutableRow2PC> {

  private final OID tableEntryOID;
  private final MBeanAttributeMOTableSupport tableSupport;
  private final MOColumn[] columns;

  private JMXTableModel(OID tableEntryOID, MBeanAttributeMOTableSupport tableSupport, MOColumn[] columns) {
    this.tableEntryOID = tableEntryOID;
    this.tableSupport = tableSupport;
    this.columns = columns;
  }

  /** A model of the table added to tableSupport under tableEntryOID, with the given columns. */
  public static JMXTableModel getDefaultInstance(OID tableEntryOID, MBeanAttributeMOTableSupport tableSupport,
                                                 MOColumn[] columns) {
    return new JMXTableModel(tableEntryOID, tableSupport, columns);
  }

  private SortedMap<OID, DefaultMOMutableRow2PC> rows() {
    return tableSupport.getRows(tableEntryOID, columns);
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public int getRowCount() {
    return rows().size();
  }

  @Override
  public boolean isEmpty() {
    return rows().isEmpty();
  }

  @Override
  public boolean containsRow(OID index) {
    return getRow(index) != null;
  }

  @Override
  public DefaultMOMutableRow2PC getRow(OID index) {
    return tableSupport.getRow(tableEntryOID, index, columns);
  }

  @Override
  public Iterator<DefaultMOMutableRow2PC> iterator() {
    return rows().values().iterator();
  }

  /** Rows from lowerBound on (all rows when it is null). */
  @Override
  public Iterator<DefaultMOMutableRow2PC> tailIterator(OID lowerBound) {
    SortedMap<OID, DefaultMOMutableRow2PC> rows = rows();
    return (lowerBound == null ? rows : rows.tailMap(lowerBound)).values().iterator();
  }

  @Override
  public OID lastIndex() {
    SortedMap<OID, DefaultMOMutableRow2PC> rows = rows();
    return rows.isEmpty() ? null : rows.lastKey();
  }

  @Override
  public OID firstIndex() {
    SortedMap<OID, DefaultMOMutableRow2PC> rows = rows();
    return rows.isEmpty() ? null : rows.firstKey();
  }

  @Override
  public DefaultMOMutableRow2PC firstRow() {
    SortedMap<OID, DefaultMOMutableRow2PC> rows = rows();
    return rows.isEmpty() ? null : rows.get(rows.firstKey());
  }

  @Override
  public DefaultMOMutableRow2PC lastRow() {
    SortedMap<OID, DefaultMOMutableRow2PC> rows = rows();
    return rows.isEmpty() ? null : rows.get(rows.lastKey());
  }
}
