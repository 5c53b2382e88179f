// Stand-in for SNMP4J-AgentJMX's org.snmp4j.agent.mo.jmx.util.AbstractSyntheticJMXIndexSupport (that artifact
// is on no public registry): gives each row key read from the MBeans a synthetic one-integer SNMP row index
// and maps an index back to its key and, through mapToRowMBean, to the row's MBean.
package org.snmp4j.agent.mo.jmx.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

import org.snmp4j.smi.OID;

public abstract class AbstractSyntheticJMXIndexSupport {

  private final Map<Object, OID> indexByKey = new HashMap<>();
  private final Map<OID, Object> keyByIndex = new HashMap<>();
  private int nextIndex = 1;

  /** The name of the MBean that holds the row with the given key. */
  public abstract ObjectName mapToRowMBean(Object mappedIndex);

  /** The row index of a key: handed out on first sight, counting up from 1, and kept while the key is seen. */
  public synchronized OID getRowIndex(Object mappedIndex) {
    OID index = indexByKey.get(mappedIndex);
    if (index == null) {
      index = new OID(new int[] { nextIndex++ });
      indexByKey.put(mappedIndex, index);
      keyByIndex.put(index, mappedIndex);
    }
    return index;
  }

  /** The key a row index was handed out for, or null. */
  public synchronized Object getMappedIndex(OID rowIndex) {
    return keyByIndex.get(rowIndex);
  }

  /** Forgets the keys of rows that are gone; their indexes are not handed out again. */
  public synchronized void retainKeys(Collection<?> keys) {
    indexByKey.keySet().retainAll(keys);
    keyByIndex.values().retainAll(keys);
  }
}
