/*
 * Models a system event exchanged as XML and serialised to JSON through Jackson annotations, and
 * can also render it as a readable label. Each event holds an id, a time, a type taken from the
 * SystemEventType tag table, a source, an optional domain UUID and an ordered map of extra
 * parameters. parseMessage and parseXML fill the fields from an XML node, and createMessage writes
 * them back as printer parameters. When a type tag is not in the table, the type becomes
 * SE_UNKNOWN_EVENT and the raw text is kept so getType can still report it. getNiceString reads
 * the parameters to build a label, and for external triggers the label depends on the "source"
 * parameter.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.VortexTrigger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * System event definition.
 */
public class SystemEvent extends Command
{	
	/** System event node change. */
	public enum NODE_CHANGE
	{
		ADD,
		REMOVE,
		RESET
	};

	public static String PARAMS_NODE_CHANGE = "node_change";
	public static String PARAMS_SERVERS = "servers";
	
	/**
	 * getNiceString compares the "source" parameter against the vortex, instar and zimiti values
	 * to choose how it words an external trigger.
	 */
	public final static String SE_VORTEX_SENSOR = "vortex";
	public final static String SE_INSTAR_SENSOR = "instar";
	public final static String SE_ZIMITI_SENSOR = "zimiti";
	public final static String SE_EXTERNAL_SOURCE = "source";
	
	/** System event category. */
	public enum SystemEventCategory 
	{
        /**
         * Each category passes its own constant name as its name, so getName() returns the same
         * text as name(); parse matches on name().
         */
        CONTACT_ALARMS ("CONTACT_ALARMS", "Contact alarm"),
        ENVIRONMENTAL_ALARMS ("ENVIRONMENTAL_ALARMS", "Environmental alarm", false), // not combinable with other categories
        ANALYTICS ("ANALYTICS", "Analytic"),
        GROUND_SENSORS ("GROUND_SENSORS", "Ground sensor"),
        SCHEDULE ("SCHEDULE", "Schedule"),
        TAMPERS ("TAMPERS", "Tamper"),
        PANIC_ALARMS ("PANIC_ALARMS", "Alert button"),
        IP_CAMERA_ALARMS ("IP_CAMERA_ALARMS", "IP camera alarm");

        private final String name, description;
        /**
         * Set to true by the two-argument constructor; ENVIRONMENTAL_ALARMS is the only category
         * that passes false.
         */
        private final boolean combinable;

		/**
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}
		
		/**
		 * @return the description
		 */
		public String getDescription()
		{
			return description;
		}
        
		SystemEventCategory( String name, String description)
        {
        	this (name, description, true);
        }

        /** Notifi caterogy constructor. */
        SystemEventCategory( String name, String description, boolean combinable)
        {
            this.name = name;
            this.description = description;
            this.combinable = combinable;
        }

        /**
         * Parse category name to type.
         *
         * @param category_name category name
         * @return category type if not found @c null
         */
        public static SystemEventCategory parse( String category_name)
        {
            // This is a case-sensitive linear scan on the constant name, so parse("TAMPERS")
            // returns TAMPERS. parse("Tamper") and parse(null) both return null, because
            // descriptions are never matched.
            for( SystemEventCategory nextCat : SystemEventCategory.values())
                if ( nextCat.name().equals( category_name))
                    return nextCat;

            return null;
        }

        public boolean getCombinable()
        {
        	return combinable;
        }
	}
	
	/** System event. */ 
	public enum SystemEventType
	{
		/**
		 * The tag is the wire text, and toString returns it, so getType() and getTypeId(String)
		 * both work through tags. Ints are mapped to types by ordinal, so inserting or reordering
		 * constants changes which type a stored number decodes to.
		 */
		SE_UNKNOWN_EVENT("unknown", "Unknown"),
		SE_EXTERNAL_TRIGGER ("external_trigger", "External trigger"),
		SE_POWER_UP ("power_up", "Power up"),
		SE_POWER_UP_POST_HT ("power_up_post_ht", "Power up post ht"),
		SE_POWER_UP_POST_LV ("power_up_post_lv", "Power up post lv"),
		SE_POWER_UP_POST_HV ("power_up_post_hv", "Power up post hv"),
		SE_POWER_UP_POST_SLEEP ("power_up_post_sleep", "Power up post sleep"),
		SE_POWER_UP_TRIGGER ("power_up_trigger", "Power up trigger"),
		SE_HIGH_VOLTAGE ("high_voltage", "High voltage"),
		SE_LOW_VOLTAGE ("low_voltage", "Low voltage"),
		SE_HIGH_TEMP ("high_temp", "High temp"),
		SE_LOW_TEMP ("low_temp", "Low temp"),
		SE_POWER_UP_COMMS_RESET ("power_up_post_comms_reset", "Power up post comms reset"),
		SE_POWER_UP_COMMS_REMOTE_RESET ("power_up_post_remote_reset", "Power up post remote reset"),
		SE_POWER_UP_POST_KEYPEN ("power_up_post_keypen", "Power up post keypen"),
		SE_POWER_UP_POST_FW_UPDATE ("power_up_post_fw_update", "Power up post fw update"),
		SE_CAMERA_DISCONNECTED ("camera_disconnected", "Camera disconnected"),
		SE_CAMERA_CONNECTED ("camera_connected", "Camera connected"),
		SE_POWER_UP_POST_WATCHDOG_OS ("power_up_post_watchdog_os", "Power up post watchdog os"),
		SE_POWER_UP_POST_WATCHDOG_APP ("power_up_post_watchdog_app", "Power up post watchdog app"),
		SE_VCD_FAILED_TO_BOOT ("vcd_failed_to_boot", "Vcd failed to boot"),
		SE_IACD_FALIED_TO_BOOT ("iacd_failed_to_boot", "Iacd failed to boot"),
		SE_ALARM_EVENT ("alarm_event", "Alarm event"),
		SE_SCHEDULED_EVENT ("scheduled_event", "Scheduled event"),
		SE_LOW_BATTERY ("low_battery", "Low battery"),
		SE_CAMERA_OVER_CURRENT ("camera_over_current", "Camera over current"),
		SE_ENCODER_DISCONNECTED ("encoder_disconnected", "Encoder disconnected"),
		/**
		 * This is the only type built with recorded set to false; all the others default to true.
		 */
		SE_FIRMWARE_UPDATE_RECONNECTED ("firmware_update_reconnected", "Firmware update reconnected", false),
		SE_ENCODER_CONNECTED ("encoder_connected", "Encoder connected"),
		SE_ENCODER_RECONNECT ("encoder_reconnect", "Encoder reconnect"),
		SE_PANIC_START ("panic_start", "Panic start"),
		SE_PANIC_END ("panic_end", "Panic end"),
		SE_ANALYTICS_START ("analytics_start", "Analytics start"),
		SE_ANALYTICS_END ("analytics_end", "Analytics end"),
		SE_CLUSTER_UPDATE ("cluster_update", "Cluster update"),
		/**
		 * Descriptions are not unique; this one repeats SE_CLUSTER_UPDATE's, so lookups must go by
		 * tag.
		 */
		SE_CLUSTER_STATUS_UPDATE( "cluster_status_update", "Cluster update"),
		SE_NODE_STATUS_UPDATE( "node_status_update", "Server status update"),
		SE_DISK_SPACE ("disk_space", "Encoder disk space"),
		SE_DISK_FULL ("disk_full", "Encoder disk full"),
		SE_DATABASE_BACKUP_START ("database_backup_start", "Database backup start"),
		SE_DATABASE_BACKUP_FAILURE ("database_backup_failure", "Database backup failed"),
		SE_DATABASE_BACKUP_SUCCESS ("database_backup_success", "Database backup success"),
		SE_FIRMWARE_UPLOADED ("firmware_uploaded", "Firmware uploaded"), 
		SE_ENCODER_UNLICENCED ("encoder_unlicensed", "Encoder unlicensed"),
		SE_ENCODER_LICENCE_CONFLICT ("encoder_license_conflict", "Encoder licence conflict"),
		SE_CLUSTER_STATUS ( "cluster_status","Server cluster status"),
		SE_ZERO_REMAINING_VIEWER_LICENCES ("zero_remaining_viewer_licences", "No Viewer licences left"),
		SE_DB_NODE_STATUS_CHANGE( "db_node_status_change","Database node status changed"),
		SE_DB_FLOCK_STATUS_CHANGE( "db_flock_status_change","Database cluster status changed"),
		SE_NO_RECORD_MEDIA ("no_record_media","No recoding media"),
		SE_POWER_CONSUMED ("power_consumed","Power consumption over threshold"),
		SE_POLICY_CHANGE ("policy_change","Policy changed"),
		SE_CONFIG_CHANGE ("config_change","Encoder config changed"),
		SE_DEEP_SLEEP_OVERDUE ("deep_sleep_checkin_overdue","Deep sleep check in overdue"),
		SE_TMS_DISK_WARN ("tms_disk_warn","TMS disk warning"),
		SE_TMS_DISK_ERROR ("tms_disk_error","TMS disk error"),
		SE_PRINCIPAL_CHANGE ("principal_change", "Principal changed"),
		SE_STREAM_CHANGE ("stream_change", "Stream changed"),
		;


		final String description;
		final String tag;  	
		final boolean recorded;

		/**
		 * Filled once in the static block so that getType(int) indexes a shared array instead of
		 * copying values() on every call.
		 */
		private static final SystemEventType[] values;
		
		static {values = values();}
	    
		SystemEventType(String tag, String description)
		{
			this.tag = tag;
			this.description = description;
	    	// all event types by default are recorded
	    	this.recorded = true;
	    }
	    
		SystemEventType(String tag, String description, boolean recorded)
		{
			this.tag = tag;
			this.description = description;
			this.recorded = recorded;
	    }
	    
	    @Override
	    public String toString()
	    {
	    	return tag;
	    }
	    
		/**
		 * An ordinal at or past the end falls back to unknown: getType(1) gives
		 * SE_EXTERNAL_TRIGGER and getType(500) gives SE_UNKNOWN_EVENT.
		 */
		public static SystemEventType getType(int ordinal) {
			if ( ordinal < values.length )
				return values[ordinal];
			else
				return SE_UNKNOWN_EVENT;
		}

	    /**
	     * @return the description
	     */
	    public String getDescription()
	    {
	    	return description;
	    }

		public boolean isRecorded()
		{
			return recorded;
		}
	}
	
	protected String m_source = null;
	protected long	 m_id = -200L;  // temp -200 meant unset (not = 0) but is qualified as invalid
	protected long   m_time = -200L;
	protected SystemEventType m_typeId = SystemEventType.SE_UNKNOWN_EVENT;
	protected String m_type_string = null;  // in case unknown event type (sent to client as text)
	
	/**
	 * Created lazily as a LinkedHashMap, so parameters keep insertion order in both XML and JSON
	 * output; null means no parameters, and JSON then omits the key.
	 */
	protected Map<String,String> m_params = null;
	
	protected UUID m_domain = null;			// domain ID
	protected boolean m_alarms_armed = true; 

	/** Constructor. */
	public SystemEvent()
	{
		
	}
	
	/** Constructor. */
	public SystemEvent(long id, Timestamp timestamp, int type, String source)
	{
		// The timestamp is stored as epoch milliseconds, and the int type is decoded by ordinal,
		// so any number past the last constant becomes SE_UNKNOWN_EVENT.
		m_id = id;
		m_time = timestamp.getTime();
		m_typeId = SystemEventType.getType(type);
		m_source = source;
	}
	
	/** copy constructor */
	public SystemEvent( SystemEvent copy)
	{
		copy( copy);
	}
	
	/** copy values from supplied object */
	public void copy( SystemEvent copy)
	{
		// The parameter map is copied into a new LinkedHashMap, so a later addParam on either
		// event leaves the other unchanged; when the source has no map, this object's map stays as
		// it was.
		m_alarms_armed = copy.m_alarms_armed;
		m_domain = copy.m_domain;
		m_id = copy.getID();
		m_time = copy.getTime();
		m_typeId = copy.getTypeId();
		m_source = copy.getSource();
		if ( copy.getParams() != null)
			m_params = new LinkedHashMap<String,String>( copy.getParams());
	}
	
	@JsonProperty( value = "domain") 
	@JsonInclude( JsonInclude.Include.NON_NULL)
	public String getDomain() 
	{
		// The domain is stored as a UUID and exposed as its canonical string; NON_NULL drops the
		// JSON key when no domain is set.
		if ( m_domain != null)
			return m_domain.toString();
		else
			return null;
	}
	
	@JsonProperty( value = "domain") 
	public void setDomain(String domain) 
	{
		// UUID.fromString throws IllegalArgumentException for text that is not a UUID.
		m_domain = UUID.fromString( domain);
	}
	
	@JsonProperty( value = "alarms_armed") 
	public boolean getAlarmsArmed() 
	{
		return m_alarms_armed; 
	}

	public void setAlarmsArmed( boolean alarms_armed) 
	{ 
		m_alarms_armed = alarms_armed; 
	}
	
	/**
	 * The id is left out of JSON and travels only in the XML message and reply.
	 */
	@JsonIgnore
	public long getID()
	{
		return m_id;
	}

	@JsonIgnore
	public void setID(long id)
	{
		m_id = id;
	}
	
	@JsonProperty( value = "time") 
	public long getTime()
	{
		return m_time;
	}
	
	public void setTime(long t)
	{
		m_time = t;
	}
	
	@JsonIgnore
	public SystemEventType getTypeId() 
	{
		return m_typeId;
	}

	@JsonProperty( value = "type") 
	public String getType() 
	{
		// Raw text is returned only for an unknown type that kept it. A parsed "door_open" reports
		// "door_open", while "low_temp" reports the tag of SE_LOW_TEMP; an unknown type with no
		// raw text reports "unknown".
		return (m_typeId == SystemEventType.SE_UNKNOWN_EVENT && StringUtils.isNotEmpty(m_type_string))
				? m_type_string
				: m_typeId.toString();
	}

	@JsonIgnore
	public String getTypeString()
	{
		return m_type_string;
	}
	
	/**
	 * Tags match case-insensitively, so "LOW_BATTERY" gives SE_LOW_BATTERY; null or unmatched text
	 * gives SE_UNKNOWN_EVENT.
	 */
	public static SystemEventType getTypeId(String name)
	{
		if ( name == null)
			return SystemEventType.SE_UNKNOWN_EVENT;

		for ( SystemEventType type : SystemEventType.values())
		{
			if ( name.equalsIgnoreCase( type.toString()))
				return type;
		}

		return SystemEventType.SE_UNKNOWN_EVENT;
	}

	/**
	 * Negative or too-large ordinals are caught here and both return SE_UNKNOWN_EVENT.
	 */
	public static SystemEventType getType( int ordinal) {
		try {
			return SystemEventType.values()[ordinal];
		} catch(ArrayIndexOutOfBoundsException iob){
			return SystemEventType.SE_UNKNOWN_EVENT;
		}
	}

	/**
	 * The raw text is stored only when no tag matches; a matched type leaves any earlier
	 * m_type_string in place.
	 */
	public void setType(String type)
	{
		m_typeId = getTypeId( type);
		if (m_typeId == SystemEventType.SE_UNKNOWN_EVENT)
		{
			m_type_string = type;
		}
	}

	public void setTypeString(String typeString){
		m_type_string = typeString;
	}

	/**
	 * Only the enum changes, so getType reports this type's tag unless it is SE_UNKNOWN_EVENT and
	 * a raw string remains.
	 */
	public void setType(SystemEventType type)
	{
		m_typeId = type;
	}

	@JsonProperty( value = "params") 
	@JsonInclude( JsonInclude.Include.NON_NULL)
	@JsonSerialize( using = ParamsSerializer.class)
	public Map<String,String> getParams() 
	{
		return m_params;
	}

	/**
	 * The contents are replaced in place; an existing map object is reused, so references obtained
	 * earlier from getParams see the new entries.
	 */
	public void setParams(Map<String,String> params)
	{
		if (m_params == null)
		{
			m_params = new LinkedHashMap<String,String>();
		}
		m_params.clear();
		m_params.putAll(params);
	}

	/**
	 * Returns null both when there is no map and when the key is absent.
	 */
	public String getParam(String param)
	{
		if (m_params == null)
			return null;
		return m_params.get(param);
	}
	
	/**
	 * A repeated key overwrites its value but keeps its original position, because LinkedHashMap
	 * order follows first insertion.
	 */
	public void addParam(String param, String value)
	{
		if (m_params == null)
		{
			m_params = new LinkedHashMap<String,String>();
		}
		m_params.put(param, value);
	}
	
	@JsonProperty( value = "source") 
	public String getSource()
	{
		return m_source ;
	}

	public void setSource(String source)
	{
		m_source = source;
	}

	@Override
	public boolean createMessage(MessagePrinter printer) 
	{
		// Add attributes
		printer.addParameter( "id", m_id);
		// The output order is id, time and type, then the parameters in insertion order. Unset id
		// and time are still written as their -200 markers.
		printer.addParameter( "time", m_time);
		printer.addParameter( "type", getType());
		
		// Entries with a null or empty key or value are skipped, so a parameter set to "" never
		// reaches the message.
		if ( m_params != null)
		{
			// Add non-empty parameters
			Iterator<String> it = m_params.keySet().iterator();
			while (it.hasNext())
			{
				String p = it.next();
				String v = m_params.get(p);
				if (p != null && p.length() > 0 && v != null && v.length() > 0)
					printer.addParameter( p, v);
			}
		}
        return true;
	}
	
	@Override
	protected boolean createReply(MessagePrinter printer) {
		// Add id
		printer.addParameter( "id", m_id);
		return true;
	}

	@Override
	public String getCommandName() {
		return "system_event";
	}

	@Override
	public String getMessagePurpose() {
		return "Reporting System Event to Server";
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {
		// Get FROM field
		m_source = parser.getFrom();
		parseXML(parser.getMessageContent());
	}

	public void parseXML(Node node) throws ParseException
	{
		// Only element children are read; text and whitespace nodes are ignored. Fields whose tags
		// are absent keep their current values, so a reused instance should be reset first.
		NodeList items = node.getChildNodes();
		
		for ( int i = 0; i < items.getLength(); i ++ )
		{
			Node n = items.item(i);
			if ( n.getNodeType() == Node.ELEMENT_NODE )
			{
				String tag = n.getNodeName();
				
				// When a tag repeats, the last occurrence wins, for both fields and parameters.
				if ( tag.equals( "id"))
					m_id = Command.getNodeIntValue( n);
				else if ( tag.equals( "time"))
					m_time = Command.getNodeLongValue( n);
				else if ( tag.equals( "domain"))
					m_domain = Command.getNodeUUIDValue( n);
				else if ( tag.equals( "type"))
				{
					String type = Command.getNodeStringValue( n);
					m_typeId = getTypeId( type);
					if (m_typeId == SystemEventType.SE_UNKNOWN_EVENT)
					{
						m_type_string = type;
					}
				}
				else
				{
					// Every element other than id, time, domain and type becomes a parameter named
					// after its tag. That includes "source", which therefore lands in the
					// parameter map, where getNiceString reads it, and not in m_source.
					if (m_params == null)
						m_params = new LinkedHashMap<String,String>();
					m_params.put( tag, Command.getNodeStringValue( n));
				}
			}
		}
	}
	
	@Override
	public void parseReply( MessageParser parser) throws ParseException
	{
		// Only the id element of the reply is read; every other element is ignored.
		NodeList items = parser.getChildNodes( parser.getReplyContent());
		
		for ( int i = 0; i < items.getLength(); i ++ )
		{
			Node node = items.item(i);
			
			if ( node.getNodeType() == Node.ELEMENT_NODE )
			{
				String tag = node.getNodeName();
				if ( tag.equals( "id"))
					m_id = parseInt( parser.getTextValue(node));
			}
						
		}
	}
	
	@Override
	public void reset()
	{
		// Returns id and time to the -200 markers and the type to SE_UNKNOWN_EVENT, and drops the
		// parameters, source and domain.
		m_id = -200L;
		m_time = -200L;
		m_typeId = SystemEventType.SE_UNKNOWN_EVENT;
		m_params = null;
		
		m_source = null;
		m_domain = null;
	}

	@Override
	public boolean equals(Object arg)
	{
		if (arg == null)
			return false;
	
		if (!(arg instanceof SystemEvent))
			return false;
		
		SystemEvent si = (SystemEvent)arg;

		// Compares id, time, type, domain and source first; alarms_armed and the raw type string
		// are not part of equality.
		if (m_id != si.m_id ||
			m_time != si.m_time ||
			m_typeId != si.m_typeId ||
			!Objects.equals(m_domain, si.m_domain) ||
			!Objects.equals(m_source, si.m_source))
		{
			return false;
		}
	
		// A missing map equals only another missing map, so an empty map and null are not equal.
		if (m_params == null && si.m_params == null)
			return true;
		else if (m_params == null || si.m_params == null)
			return false;
		else if (m_params.size() != si.m_params.size())
			return false;
		else
		{
			// With equal sizes, each key of this map is looked up in the other, so the order of
			// entries does not matter.
			for (String key : m_params.keySet())
				if (!Objects.equals(m_params.get(key), si.m_params.get(key)))
					return false;
			
			return true;
		}
	}

	@Override
	public int hashCode()
	{
		// The parameters are left out, so events that equals finds equal always hash alike.
		return Objects.hash(m_id, m_time, m_typeId, m_domain, m_source);
	}

	private int getIntParam(String param)
	{
		// Returns -1 when the parameter is absent or not an integer: "12" gives 12, "x" gives -1.
		// Callers treat any negative result as absent.
		int res = -1;
		try
		{
			String s = getParam(param);
			if (s != null)
			{
				res = Integer.parseInt(s);
			}
		}
		catch (NumberFormatException e) {}
		return res;
	}
	
	@JsonIgnore
	public String getNiceString()
	{
		// External triggers are worded from their parameters, a few types get fixed labels, and
		// every other type returns "unknown".
		switch (getTypeId())
		{
			case SE_EXTERNAL_TRIGGER:
			{
				// A non-negative alarm_id takes precedence over the source, so alarm_id "3" gives
				// "Alarm Trigger 3".
				int id = getIntParam("alarm_id");
				if (id >= 0)
				{
					return "Alarm Trigger " + id;
				}
				else
				{
					String source = getParam("source");
					if (source != null)
					{
						if (source.equals(SE_VORTEX_SENSOR))
						{
							// "vortex" : { "alarm" : "10", "battery" : null, "address" : 0 }
							String alarm = m_params.get("alarm");
							String battery = m_params.get("battery");
							String extra = "";
							String triggerText = null;
							if (alarm != null)
							{
								// The label comes from the nice name of the trigger matched by
								// alarm and battery; when none matches, the battery or generic
								// wording is used instead.
								VortexTrigger[] triggers = VortexTrigger.getVortexTriggers();
								VortexTrigger selTrigger = VortexTrigger.findTrigger(triggers, alarm, battery);
								if (selTrigger != null)
								{
									triggerText = selTrigger.getNiceName();
								}
							}
							
							// An address of "4" adds " on sensor 4"; an address that is missing or
							// not a number adds nothing.
							int address = getIntParam("address");
							if (address >= 0)
							{
								extra = " on sensor " + address;
							}
							
							// Precedence is a matched trigger, then any battery value, then the
							// generic text. With only battery "1" set, the result is "Vortex
							// battery alarm".
							if (triggerText != null)
							{
								return "Vortex '" + triggerText + "'" + extra;
							}
							else if (battery != null)
							{
								return "Vortex battery alarm" + extra;
							}
							else
							{
								return "Any vortex trigger" + extra;
							}
						}
						else if (source != null && source.equals(SE_INSTAR_SENSOR))
						{
							// "instar" : { "sourceid" : "1", "inputid" : "2", "instar_event_type" : "LineScanTriggered" }
							String extra = "";
							// With sourceid "1", inputid "2" and instar_event_type "T", the result
							// is "InStar 'T' on source 1 and input 2"; with only inputid "2", the
							// result is "Any InStar on input 2".
							if (m_params.containsKey("sourceid"))
							{
								extra = " on source " + m_params.get("sourceid");
							}
							if (m_params.containsKey("inputid"))
							{
								if (extra.length() == 0)
								{
									extra = " on input " + m_params.get("inputid");
								}
								else
								{
									extra = extra + " and input " + m_params.get("inputid");
								}
							}
							
							if (m_params.containsKey("instar_event_type"))
							{
								return "InStar '" + m_params.get("instar_event_type") + "'" + extra;
							}
							else
							{
								return "Any InStar" + extra;
							}
						}
						else if (source != null && source.equals(SE_ZIMITI_SENSOR))
						{
							StringBuffer buff = new StringBuffer();
							
							// "source" : "zimiti", "node_id" : "1A83018274", "event_type" : "0"
							String nodeId = null;
							// With node_id "N" and event_type "2", the result is "RDC Node ID 'N'
							// and type 'Person'".
							if (m_params.containsKey("node_id"))
								nodeId = "RDC Node ID '" + m_params.get("node_id") + "'";
							else
								nodeId = "Any RDC Node";
								
							String type = null;
							if (m_params.containsKey("event_type"))
							{
								type = getZimitiTrigger();
								
								// Only an exact "Loss of Node", meaning no data1 was appended,
								// switches the node text to "Any RDC Node".
								if ("Loss of Node".equals(type))
									nodeId = "Any RDC Node";
							}
								
							buff.append(nodeId);
							
							// An unmatched event_type yields "", which still appends " and type
							// ''".
							if (type != null)
								buff.append(" and type '" + type + "'");
								
							return buff.toString();
						}
					}
				}
				// An external trigger with no usable alarm_id and no recognised source falls
				// through to "unknown".
				break;
			}
			// These types ignore parameters and map straight to fixed labels.
			case SE_HIGH_VOLTAGE:
				return "High Voltage Alarm";
			case SE_LOW_VOLTAGE:
				return "Low Voltage Alarm";
			case SE_HIGH_TEMP:
				return "High Temperature Alarm";
			case SE_LOW_TEMP:
				return "Low Temperature Alarm";
			case SE_CAMERA_DISCONNECTED:
				return "Camera Disconnected Alarm";
			case SE_ALARM_EVENT:
				return "Alarm Notification";
			case SE_LOW_BATTERY:
				return "Low Battery Charge Alarm";
		}
		return "unknown";
	}

	@JsonIgnore
	public String getZimitiTrigger()
	{
		// Params e.g. "node_id" : "1544CA3B23", "event_type" : "2"
		
		String alarm_type = m_params.get("event_type");
		// Codes are compared exactly and case-sensitively, so "a" does not match "A"; any
		// unmatched code returns an empty string.
		String type = "";
		if (alarm_type.equals("2"))
			type = "Person";
		else if (alarm_type.equals("3"))
			type = "Large Disturbance";
		else if (alarm_type.equals("4"))
			type = "Vehicle";	
		else if (alarm_type.equals("6"))
			type = "Digging";			
		else if (alarm_type.equals("8"))
			type = "Boat";
		else if (alarm_type.equals("7"))
		{
			// When data1 is present, it is appended after a space.
			type = "Loss of Node";
			if (m_params.containsKey("data1"))
				type += " " + m_params.get("data1");
		}
		else if (alarm_type.equals("A"))
			type = "Low Battery";
		else if (alarm_type.equals("C"))
			type = "Ext Input 1 Trigger";
		else if (alarm_type.equals("E"))
			type = "Ext Input 2 Trigger";
		else if (alarm_type.equals("D"))
			type = "Ext Input 1 None";
		else if (alarm_type.equals("F"))
			type = "Ext Input 2 None";			
		else if (alarm_type.equals("0010"))
			type = "PIR";
		else if (alarm_type.equals("0011"))
			type = "Magnetometer";
		else if (alarm_type.equals("0"))
			type = "End of Detection";
		
		return type;
	}

	/**
	 * Writes the parameter map as a JSON object in entry order, keeping every key. A value longer
	 * than 255 characters is replaced by the placeholder, so a 300-character value is swapped
	 * while a 255-character one passes; a null value is written as JSON null.
	 */
	static private class ParamsSerializer extends JsonSerializer<Map<String, String>>
	{
		@Override
		public void serialize(Map<String, String> value, JsonGenerator gen, SerializerProvider serializers)
				throws IOException
		{
			gen.writeStartObject();
			for (Map.Entry<String, String> param : value.entrySet()) {
				String filteredValue = param.getValue();
				if (filteredValue != null && filteredValue.length() > 255) {
					//oversized values may mean we are sent noise, so discard the value
					filteredValue = "VALUE TOO BIG - DATA DISCARDED";
				}
				gen.writeStringField(param.getKey(), filteredValue);
			}
			gen.writeEndObject();
		}

	}

}
