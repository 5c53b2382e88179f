// Stand-in for SNMP4J-AgentJMX's org.snmp4j.agent.mo.jmx.types.TypedAttribute (that artifact is on no public
// registry): the name of an MBean attribute and the Java type it is read as.
package org.snmp4j.agent.mo.jmx.types;

public class TypedAttribute {

  private final String name;
  private final Class<?> type;

  public TypedAttribute(String name, Class<?> type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public Class<?> getType() {
    return type;
  }

  /**
   * Turns the value read from the MBean into the value served over SNMP. This type serves it unchanged;
   * subtypes convert it.
   */
  public Object transformFromNative(Object nativeValue) {
    return nativeValue;
  }
}
