package com.fennoza.utils.logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container for the information written to a log file. Iterating over this object walks the parameter keys in the
 * order they were added.
 */
public class LogInfo implements Iterable<Object>
{
  /**
   * Maps the names of the parameters in the LogInfo to the values of the parameters. The names are used so that
   * we don't have to rely on knowing the list index of the parameter when attempting to interpret it.
   */
  protected Map<Object,Object> m_params = Collections.synchronizedMap(new LinkedHashMap<Object,Object>());

  /**
   * Generic method to set any parameter of any type into the list. A null value removes the parameter.
   * 
   * @param key The identifier for this token.
   * @param value The value of the token.
   */
  public void setParameter(Object key, Object value)
  {
    // Null values are never stored, so a null result from getParameter always means the key is
    // absent.
    if(value == null && m_params.containsKey(key))
      m_params.remove(key);
    else if(value != null)
      m_params.put(key,value);
  }

  /**
   * Returns the value of the parameter with the given key, or null if it isn't set.
   */
  public Object getParameter(Object key) { return m_params.get(key); } 
  /**
   * Because nulls are never stored, a present key never yields null here.
   */
  public Object getParameterOrDefault(Object key, Object defaultValue)
  {
  	if (m_params.containsKey(key))
  		return m_params.get(key);
  	else
  		return defaultValue;
  }
	/**
   * Returns the value as a string. Should be used for string-based parameters such as the URL.
   */
  public String getParameterString(Object key)
  {
    Object value = m_params.get(key);
    if(value != null) 
    	return value.toString();
    else 
    	return null;
  }

	public int size() { return m_params.size(); }

	/**
	 * Iterates over keys, not values, in insertion order.
	 */
	@Override
  public Iterator<Object> iterator() { return m_params.keySet().iterator(); }

  /**
   * Implodes the parameter values into a comma separated string for export.
   */
  @Override
  public String toString()
  {
    // Values are joined in insertion order. Example: a=1 then b=x gives "1, x".
    String result = "";
    Iterator<Object> it = m_params.values().iterator();
    while(it.hasNext())
    {
      Object next = it.next();
      if(result.length() > 0)
        result += ", ";
      result += next.toString();
    }
    return result;
  }
}
