package com.fennoza.protocol.domain;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains information as to the current settings on an encoder - hardware status, preset settings,
 * and so on. Can be used as encoder status, preset data, and so on - its purpose is to contain a set
 * of named settings, each name mapping to a list of values.
 */
public class EncoderSettingData implements Data
{
	/**
	 * Tried in this order by getParseClass, so a class in the domain package wins over one with
	 * the same simple name in the xml.data package.
	 */
	private static final String[] m_sDataSearchPaths = {"com.fennoza.protocol.domain.", "com.fennoza.protocol.xml.data."};
	private Optional<UUID> m_encoderId;
	/**
	 * Keyed by setting name. Each name may hold several values, kept in insertion order. Because
	 * this is a Hashtable, null names and null lists are rejected.
	 */
	private Map<String, List<String>> m_settings;
	
	/**
	 * Creates an empty EncoderSettingData.
	 */
	public EncoderSettingData()
	{
		reset();
	}

	/**
	 * Creates an EncoderSettingData for a specified encoder id.
	 *
	 * @param encoderId The desired encoder id.
	 */
	public EncoderSettingData(UUID encoderId)
	{
		// A null id becomes an empty Optional rather than a null field.
		this(Optional.ofNullable(encoderId));
	}

	/**
	 * Creates an EncoderSettingData for a specified encoder id.
	 *
	 * @param encoderId The desired encoder id.
	 */
	public EncoderSettingData(Optional<UUID> encoderId)
	{
		m_encoderId = encoderId;
		m_settings = new Hashtable<String, List<String>>();
	}
	
	/**
	 * Creates an EncoderSettingData with the same contents as an existing EncoderSettingData.
	 *
	 * @param data The existing EncoderSettingData to copy.
	 */
	public EncoderSettingData(EncoderSettingData data)
	{
		m_encoderId = data.getEncoderId();
		// Only the map is copied. The value lists are shared, so appending through addSetting on
		// either object shows up in both.
		m_settings = new Hashtable<String, List<String>>(data.getSettings());
	}
	
	/**
	 * Resets the encoder setting data as if it were just created.
	 */
	public void reset()
	{
		m_encoderId = Optional.empty();
		// A new map is assigned instead of clearing the old one, so a map returned earlier by
		// getSettings keeps its entries.
		m_settings = new Hashtable<String, List<String>>();
	}
	
	/**
	 * Gets the encoder id.
	 *
	 * @return The encoder id.
	 */
	public Optional<UUID> getEncoderId()
	{
		return m_encoderId;
	}
	
	/**
	 * Sets the encoder id.
	 *
	 * @param encoderId The new encoder id.
	 */
	public void setEncoderId(UUID encoderId)
	{
		m_encoderId = Optional.ofNullable(encoderId);
	}
	
	/**
	 * Returns the table of settings.
	 *
	 * @return A Map of setting names mapped to List of values as Strings.
	 */
	public Map<String, List<String>> getSettings()
	{
		// Returns the live map; changes made through it change this object.
		return m_settings;
	}
	
	/**
	 * Replaces the table of settings.
	 *
	 * @param settings The new table of settings.
	 */
	public void setSettings(Map<String, List<String>> settings)
	{
		m_settings = settings;
	}
	
	/**
	 * Adds a raw String setting value under a specified name.
	 *
	 * @param name The name of the setting.
	 * @param data The raw String value to append to the setting's list of values.
	 */
	public void addSetting(String name, String data)
	{
		// Values under the same name accumulate. For example, adding "a" then "b" under "X" gives
		// X -> [a, b].
		List<String> settingList = m_settings.get(name);
		if (settingList == null)
		{
			settingList = new ArrayList<String>();
			m_settings.put(name, settingList);
		}
		settingList.add(data);
	}
	
	/**
	 * Adds a setting to this encoder data, named after the simple class name of the setting.
	 *
	 * @param data The setting to add to this encoder.
	 */
	public void addSetting(Data data)
	{
		if (data == null)
			return;
	
		// The simple class name is the key that getParseClass later resolves against
		// m_sDataSearchPaths. A Data class outside those packages, or a nested class, is stored
		// but cannot be parsed back.
		String name = data.getClass().getSimpleName();
		String settingStr = getSettingString(data);
		addSetting(name, settingStr);
	}
	
	/**
	 * Puts all of the settings in another EncoderSettingData into this EncoderSettingData.
	 * Settings with the same name are replaced.
	 *
	 * @param settings The EncoderSettingData object to add all of the settings from.
	 */
	public void addSettings(EncoderSettingData settings)
	{
		// Lists for shared names are replaced whole, and they are shared with the source rather
		// than copied. By contrast, addSettings(String, List) appends.
		m_settings.putAll(settings.getSettings());
	}
	
	/**
	 * Appends a list of settings with the same name to the current list of settings values. If
	 * no other settings exist with the same name, settingVals is placed into this EncoderSettingData
	 * as is. Otherwise, its elements are simply added to the current list of setting values.
	 *
	 * @param name The name of the settings to be added.
	 * @param settingVals The list of settings values, each as a separate String, to be added.
	 */
	protected void addSettings(String name, List<String> settingVals)
	{
		List<String> settings = m_settings.get(name);
		// The caller's list is stored as is, so later additions under this name go into that same
		// list.
		if (settings == null)
			m_settings.put(name, settingVals);
		else
			settings.addAll(settingVals);
	}
	
	/**
	 * Updates this EncoderSettingData's settings with settings contained in another EncoderSettingData.
	 * Old settings are removed if the same setting name is present in the given EncoderSettingData.
	 *
	 * @param settings The EncoderSettingData containing the new settings to replace this one's.
	 */
	public void updateSettings(EncoderSettingData settings)
	{
		Iterator<String> settingsIt = settings.iterator();
		while (settingsIt.hasNext())
		{
			String settingName = settingsIt.next();
			List<String> settingVals = settings.getSettings(settingName);
			replaceSettings(settingName, settingVals);
		}
	}
	
	/**
	 * Replaces a named setting list.
	 *
	 * @param name The name of the setting list to replace.
	 * @param settingVals The new list of setting values.
	 */
	protected void replaceSettings(String name, List<String> settingVals)
	{
		// The list is stored by reference, not copied.
		m_settings.put(name, settingVals);
	}
	
	/**
	 * Removes a set of settings from this EncoderSettingData.
	 *
	 * @param name The name of the set of settings to remove.
	 */
	public void removeSettings(String name)
	{
		m_settings.remove(name);
	}

	/**
	 * Gets an iterator of name strings to enumerate the settings.
	 * This returns the list of key names for each list of values contained in the settings map.
	 *
	 * @return An iterator over the setting names.
	 */
	public Iterator<String> iterator()
	{
		return m_settings.keySet().iterator();
	}
	
	/**
	 * Returns the settings as raw Strings from this EncoderSettingData object for a specified
	 * name. The List returned contains values as Strings, indexed by the given name.
	 *
	 * @param name The name to retrieve settings for.
	 * @return A List object of values as Strings, indexed by the given name.
	 */
	public List<String> getSettings(String name)
	{
		return m_settings.get(name);
	}
	
	/**
	 * Returns all of the settings in this EncoderSettingData object as Data objects. The
	 * name of the setting is used to determine the type - if a parse-able Data object with a
	 * name of the one specified exists, the object is returned; otherwise, the object is not included
	 * in the returned collection.
	 *
	 * @return A Map of Lists containing parseable Data objects, indexed by the setting's name,
	 *  or null if there are no settings.
	 */
	public Map<String, List<Data>> getDataSettings()
	{
		// An empty map gives null, but a non-empty map whose names are all unparseable gives an
		// empty map.
		if (m_settings == null || m_settings.size() == 0)
			return null;
		
		Map<String, List<Data>> dataSettings = new HashMap<String, List<Data>>();
		Iterator<String> namesIt = m_settings.keySet().iterator();
		while (namesIt.hasNext())
		{
			String name = namesIt.next();
			List<Data> settingList = getDataSettings(name);
			if (settingList != null)
				dataSettings.put(name, settingList);
		}
		
		return dataSettings;
	}
	
	/**
	 * Returns all of the settings in this EncoderSettingData object with a specific object
	 * type as a list of Data objects.
	 *
	 * @param type The Class object type of Data to parse values into.
	 * @return A List of Data objects for all <b>type</b> typed settings, or null if
	 *  <b>type</b> was null or has no equivalent settings.
	 */
	public List<Data> getDataSettings(Class<? extends Data> type)
	{
		if (type == null)
			return null;
		
		String name = type.getSimpleName();
		return getDataSettings(name);
	}
	
	/**
	 * Returns all of the settings in this EncoderSettingData object with a specific name
	 * parsed into a datatype of the same name as a list of Data objects.
	 *
	 * @param name The name of the setting values to convert into Data objects, and which
	 *  gives the class type of Data objects desired to parse the values into.
	 * @return A List of Data objects for all settings with name <b>name</b>, or null if
	 *  <b>name</b> is null, is not a parse-able type, or has no equivalent settings.
	 */
	public List<Data> getDataSettings(String name)
	{
		// The type check comes first, so a name with no matching class yields null even when
		// string values are stored under it.
		if (name == null || !isParseable(name))
			return null;
	
		List<String> settingList = getSettings(name);
		if (settingList == null)
			return null;
		
		List<Data> dataSettingList = new ArrayList<Data>();
		Iterator<String> it = settingList.iterator();
		while (it.hasNext())
		{
			Data dataSetting = parseSetting(name, it.next());
			// Values that fail to parse are dropped, so the result can be shorter than the stored
			// list, or empty.
			if (dataSetting != null)
				dataSettingList.add(dataSetting);
		}
		return dataSettingList;
	}

	/**
	 * Retrieves the first setting value for a set of settings given its name. Only the
	 * first entry in a list of settings values is retrieved.
	 *
	 * @param name The name of the setting to retrieve the first setting value for.
	 * @return The first setting value of the setting with name <b>name</b>, or <i>null</i>
	 *  if the setting does not exist or is empty.
	 */
	public String getFirstSetting(String name)
	{
		List<String> settingList = getSettings(name);
		// A stored null value also returns null and cannot be told apart from a missing setting.
		if (settingList == null || settingList.size() == 0)
			return null;
		
		return settingList.get(0);
	}
	
	/**
	 * Retrieves the first setting value for a set of settings given its name. Only the
	 * first entry in a list of settings values is retrieved.
	 *
	 * @param name The name of the setting to retrieve the first setting value for.
	 * @return The first setting value of the setting with name <b>name</b>, or <i>defaultValue</i>
	 *  if the setting does not exist or is empty.
	 */
	public String getFirstSetting(String name, String defaultValue)
	{
		String firstSetting = getFirstSetting(name);
		return firstSetting == null ? defaultValue : firstSetting;
	}

	/**
	 * Retrieves the first setting value for a set of settings given its name.
	 *
	 * @param name The name of the setting value to be retrieved.
	 * @param defaultValue The default value to use incase the setting value does not exist or
	 * it cannot be converted to an integer.
	 * @return The integer value of the 'first' setting value mapped to the specified name. If
	 * name specifies an invalid name or the setting values for the name is not an integer type,
	 * this method will return the value of defaultValue.
	 */
	public int getFirstIntSetting(String name, int defaultValue)
	{
		String valStr = getFirstSetting(name);
		try {
			// A missing setting passes null here, which Integer.parseInt rejects with
			// NumberFormatException, so it also yields defaultValue. For example, "12" gives 12
			// and "12a" gives defaultValue.
			return Integer.parseInt(valStr);
		} catch (NumberFormatException e) { }
		return defaultValue;
	}
	
	/**
	 * Retrieves the first setting of a set of settings, and parses it to a specified type.
	 *
	 * @param type The type of object to parse the first setting value of a set of settings with
	 * a name specified by type as a Data object.
	 * @return The parsed Data object of the specified type, or null if type is
	 * an invalid type, or if the list of settings values is empty or nonexistent.
	 */
	public Data getFirstDataSetting(Class<? extends Data> type)
	{
		String name = type.getSimpleName();
		return getFirstDataSetting(name);
	}
	
	/**
	 * Retrieves the first setting of a set of settings, and parses it to a specified type.
	 *
	 * @param name The name of the setting to convert the first entry to.
	 * @return The parsed Data object of the type specified by name, or null if name is empty,
	 * name is an invalid type, or if the list of settings values is empty or nonexistent.
	 */
	public Data getFirstDataSetting(String name)
	{
		if (!isParseable(name))
			return null;
		
		Data dataSetting = null;
		String settingStr = getFirstSetting(name);
		if (settingStr != null)
		{
			dataSetting = parseSetting(name, settingStr);
		}
		return dataSetting;
	}
	
	/**
	 * Returns the String representation of a Data object.
	 *
	 * @param setting The Data object to convert.
	 * @return The String representation of the Data object.
	 */
	public String getSettingString(Data setting)
	{
		// The stored form is the XML written by the setting's own createXML; parseSetting reads it
		// back.
		MessagePrinter printer = new MessagePrinter();
		setting.createXML(printer);
		return printer.getMessage();
	}
	
	/**
	 * Returns the total number of settings contained in this EncoderSettingData object.
	 *
	 * @return An integer containing the total number of settings.
	 */
	public int countSettings()
	{
		int count = 0;
		// Counts values, not names. For example, A -> [x, y] and B -> [z] gives 3.
		Iterator<List<String>> it = m_settings.values().iterator();
		while (it.hasNext())
			count += it.next().size();
		return count;
	}
	/**
	 * Transforms an XML String into a Data object as specified with name.
	 *
	 * @param name The name of the datatype to convert the String to.
	 * @param data The String containing the XML representation of a Data object.
	 * @return The Data object from the XML String <b>data</b>, a <b>name</b> typed object,
	 *  or null if there was a problem converting the String.
	 */
	private Data parseSetting(String name, String data)
	{
		Data parsedSetting = null;
		try
		{
			Class<?> c = getParseClass(name);
			if (c == null)
				return null;
			
			Class<? extends Data> cData = c.asSubclass(Data.class);
			// Needs an accessible no-argument constructor; otherwise the exception is swallowed
			// and null is returned.
			parsedSetting = cData.newInstance();
			MessageParser parser = new MessageParser();
			// A false result from parseXML, or an exception thrown here, returns null. The stored
			// text is what createXML wrote, possibly several
			// elements, and parseXML reads the children of the node given, so it is parsed inside
			// an enclosing element.
			if (!parsedSetting.parseXML(parser.beginParseData("<setting>" + data + "</setting>").getFirstChild()))
				parsedSetting = null;
		} catch (Exception e) { parsedSetting = null; }

		return parsedSetting;
	}
	
	/**
	 * Checks if the setting type specified with name exists or not.
	 *
	 * @param name The setting type to check.
	 * @return <i>true</i> if the specified setting type exists, or <i>false</i> otherwise.
	 */
	private boolean isParseable(String name)
	{
		return getParseClass(name) != null;
	}

	/**
	 * Retrieves the .class object for a setting name specified in name.
	 *
	 * @param name The setting name, relative to classes contained in m_sDataSearchPaths.
	 * @return The .class object for <b>name</b>, or null if the class name does not exist.
	 */
	private Class<?> getParseClass(String name)
	{
		Class<?> c = null;
		// The loop body sits in the update clause. It tries each prefix in turn and stops at the
		// first class found. For "Foo" it tries com.fennoza.protocol.domain.Foo, then
		// com.fennoza.protocol.xml.data.Foo.
		for (int i = 0; i < m_sDataSearchPaths.length && c == null; c = getParseClass(name, m_sDataSearchPaths[i++]));
		return c;
	}

	/**
	 * Retrieves the . class object for a setting name specified in name.
	 *
	 * @param name The name of the setting type to load.
	 * @param searchPath The Java class search path to try looking for <b>name</b> in.
	 * @return The .class object for <b>name</b>, or null if the class name does not exist.
	 */
	private Class<?> getParseClass(String name, String searchPath)
	{
		Class<?> c = null;
		try {
			// When found, Class.forName also loads and initializes the class.
			c = Class.forName(searchPath + name);
		} catch (ClassNotFoundException e) {}
		return c;
	}

	@Override
	public void createXML(MessagePrinter printer)
	{
		Map<String, String> attribs = new HashMap<String, String>();
		// With no id, a null value goes into the attribute map. HashMap accepts this, where a
		// Hashtable would throw.
		attribs.put("encoder_id", m_encoderId.map(UUID::toString).orElse(null));		
		printer.addOpenSection("encoder_settings", attribs, false);
		createSettingsXML(printer);
		printer.addCloseSection("encoder_settings");		
	}

	/**
	 * Each value becomes its own element named after its setting, so a name with three values
	 * writes three elements. parseXML groups them back under that name. Name order follows the
	 * Hashtable and is not fixed.
	 */
	public void createSettingsXML(MessagePrinter printer)
	{
		Iterator<String> it = m_settings.keySet().iterator();
		while (it.hasNext())
		{
			String name = it.next();
			List<String> settingList = m_settings.get(name);
			Iterator<String> dataIt = settingList.iterator();
			while (dataIt.hasNext())
				printer.addCDataParameter(name, dataIt.next());
		}
	}

	@Override
	public Object getKey()
	{
		// All objects without an id share the empty Optional as their key, and those keys compare
		// equal.
		return m_encoderId;
	}

	@Override
	public boolean parseXML(Node node) 
	{
		if (!node.getNodeName().equalsIgnoreCase("encoder_settings"))
			return false;
		
		// Clears earlier contents and the id first, so parsing never merges into old settings.
		reset();
		// get the encoder id
		NamedNodeMap attribNodes = node.getAttributes();
		Node attribNode = attribNodes.getNamedItem("encoder_id");
		m_encoderId = Optional.ofNullable(Command.getNodeUUIDValue(attribNode));
		
		// get the rest of the encoder settings
		NodeList children = node.getChildNodes();
		for (int i = 0; children != null && i < children.getLength(); i++)
		{
			Node n = children.item(i);
			// Whitespace text and other non-element children are skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = n.getNodeName();
				String value = Command.getNodeStringValue(n);
				addSetting(tag, value);
			}
		}
	
		return true;
	}

	@Override
	public EncoderSettingData clone()
	{
		// Shares value lists in the same way as the copy constructor; they are not duplicated.
		return new EncoderSettingData(this);
	}
}
