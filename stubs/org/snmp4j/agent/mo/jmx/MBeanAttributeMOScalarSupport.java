// Stand-in for SNMP4J-AgentJMX's org.snmp4j.agent.mo.jmx.MBeanAttributeMOScalarSupport (that artifact is on no
// public registry): maps scalar instance OIDs to MBean attributes and reads the current attribute value as
// an SNMP variable.
package org.snmp4j.agent.mo.jmx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.snmp4j.agent.mo.jmx.types.TypedAttribute;
import org.snmp4j.smi.AssignableFromInteger;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class MBeanAttributeMOScalarSupport {

  private final MBeanServer server;
  private final Map<OID, ObjectName> mbeans = new ConcurrentHashMap<>();
  private final Map<OID, TypedAttribute> attributes = new ConcurrentHashMap<>();

  public MBeanAttributeMOScalarSupport(MBeanServer server) {
    this.server = server;
  }

  /**
   * Maps scalars to attributes of one MBean. Each row is either {OID, attribute name, Class} or
   * {OID, TypedAttribute}.
   */
  public void addAll(ObjectName mbean, Object[][] mapping) {
    for (Object[] row : mapping) {
      OID oid = (OID) row[0];
      TypedAttribute attribute = row[1] instanceof TypedAttribute
          ? (TypedAttribute) row[1] : new TypedAttribute((String) row[1], (Class<?>) row[2]);
      mbeans.put(oid, mbean);
      attributes.put(oid, attribute);
    }
  }

  boolean isMapped(OID oid) {
    return attributes.containsKey(oid);
  }

  /** The mapped attribute's current value in the form of template, or null when it cannot be read. */
  Variable getValue(OID oid, Variable template) {
    TypedAttribute attribute = attributes.get(oid);
    try {
      Object value = server.getAttribute(mbeans.get(oid), attribute.getName());
      return toVariable(attribute.transformFromNative(value), template);
    }
    catch (JMException | JMRuntimeException e) {
      return null;
    }
  }

  /** A copy of template holding value; a null value leaves the copy as it is. */
  static Variable toVariable(Object value, Variable template) {
    Variable variable = (Variable) template.clone();
    if (value instanceof Number && variable instanceof AssignableFromLong) {
      ((AssignableFromLong) variable).setValue(((Number) value).longValue());
    }
    else if (value instanceof Number && variable instanceof AssignableFromInteger) {
      ((AssignableFromInteger) variable).setValue(((Number) value).intValue());
    }
    else if (value != null && variable instanceof AssignableFromString) {
      ((AssignableFromString) variable).setValue(value.toString());
    }
    return variable;
  }
}
