package com.fennoza.protocol.domain;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.Data;
import com.fennoza.utils.logger.LogInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Access log entry kept as inherited parameters keyed by the Integer identifiers below. It
 * serializes as one param element per identifier, for example <param key="5">START STREAM</param>.
 */
public class AccessLogInfo extends LogInfo implements Data
{
	public enum AccessLogAction { CONNECT_ENCODER, CONNECT_USER, DISCONNECT_ENCODER, DISCONNECT_USER, START_STREAM, STOP_STREAM,
		LOGIN_FAIL, UNKNOWN, ARCHIVE_ACCESS, ENCODER_CONFIGURE, ENCRYPTION_ERROR, SERVER_STARTED, EXTERNAL_MESSAGE_SENT }
	/**
	 * Indexed by AccessLogAction ordinal, so this table must keep the enum's order and length. The
	 * last entry keeps its underscore, so only that exact spelling maps back to
	 * EXTERNAL_MESSAGE_SENT.
	 */
	private static final String []AccessLogActionStrings = new String[] {"CONNECT ENCODER", "CONNECT USER", "DISCONNECT ENCODER",
		"DISCONNECT USER", "START STREAM", "STOP STREAM", "LOGIN FAIL", "UNKNOWN", "ARCHIVE ACCESS",
		"ENCODER CONFIGURE", "ENCRYPTION ERROR", "SERVER STARTED", "EXTERNAL_MESSAGE_SENT"	};
	
	/**
	 * Parameter identifiers run from 1 to 7. Zero is never used, and getParamVal rejects anything
	 * outside 1..7 when reading XML.
	 */
	public static final int DATETIME 	= 1;
	public static final int USERNAME 	= 2;
	public static final int USERSOURCE	= 3;
	public static final int USERAPP 	= 4;	
	public static final int ACTION 		= 5;
	public static final int ACTIONOBJ	= 6;
	public static final int ACTIONDEST	= 7;
	/**
	 * One past the last identifier. A new identifier must stay below this value or parseXML drops
	 * it.
	 */
	public static final int MAX_IDENTIFIERS = 8;
	
	/**
	 * Common log date with zone offset, using the JVM default time zone. Each instance holds its
	 * own formatter.
	 */
	SimpleDateFormat m_common_log_formatter = new SimpleDateFormat("[dd/MM/yyyy:HH:mm:ss Z]");
	
		
	/**
	 * empty constructor
	 */
	public AccessLogInfo()
	{	
	}
	
	/**
	 * constructor with action string
	 * @param action
	 */
	public AccessLogInfo(String action)
	{
		// Goes through the private String overload, which stores non-DATETIME values unchanged.
		setParameter(ACTION, action);
	}
	
	/**
	 * constructor with action constant
	 * @param an AccessLogAction
	 */
	public AccessLogInfo(AccessLogAction action)
	{
		// A null action throws NullPointerException in accessLogActionToString.
		setParameter(ACTION, accessLogActionToString(action));
	}
	
	/**
	 * Copy constructor
	 */
	public AccessLogInfo(AccessLogInfo logInfo)
	{
		// New table with the same value objects. Later puts on either copy do not affect the
		// other.
		m_params = new Hashtable<Object, Object>(logInfo.m_params);
	}
	
	/**
	 * constructor without action object/destination
	 * @param userName
	 * @param userSource
	 * @param action
	 */
	public AccessLogInfo(String userName, String userSource, AccessLogAction action)
	{
		setParameter(USERNAME, userName);
		setParameter(USERSOURCE, userSource);
		setParameter(ACTION, accessLogActionToString(action));
	}
	
	/**
	 * Constructor with all elements
	 * @param userName
	 * @param userSource
	 * @param userApp
	 * @param action
	 * @param actionObject
	 * @param actionDest
	 */
	public AccessLogInfo(String userName, String userSource, String userApp, AccessLogAction action, String actionObject, String actionDest)
	{
		setParameter(USERNAME, userName);
		setParameter(USERSOURCE, userSource);
		setParameter(USERAPP, userApp);
		setParameter(ACTION, accessLogActionToString(action));
		setParameter(ACTIONOBJ, actionObject);
		setParameter(ACTIONDEST, actionDest);
	}
	
	/**
	 * Returns 0 when no time is set. DATETIME is always stored as a Long, so the cast holds.
	 */
	public long getTimestamp()
	{
		Long timestamp = (Long)getParameter(DATETIME);
		
		if (timestamp == null)
		{
			return 0L;
		}
		
		return timestamp.longValue();
	}
	
	public void setTimestamp(long timestamp)
	{
		// Stored as Long so getTimestamp and getLoggedTimeString can cast it.
		setParameter(new Integer(DATETIME), new Long(timestamp));
	}
	
	/**
	 * Get the username
	 * @return the username
	 */
	public String getUsername()
	{
		return (String)getParameter(USERNAME);
	}
	
	/**
	 * Set the username
	 * @param username new username
	 */
	public void setUsername(String username)
	{
		setParameter(AccessLogInfo.USERNAME, username);
	}
	
	/**
	 * Get the user source
	 * @return where the user is connecting from
	 */
	public String getUserSource()
	{
		return (String)getParameter(USERSOURCE);
	}
	
	/**
	 * Set the source string
	 * @param source where the user is connecting from
	 */
	public void setUserSource(String source)
	{
		setParameter(AccessLogInfo.USERSOURCE, source);
	}
	
	/**
	 * Get the application the user is using
	 * @return the name of the application
	 */
	public String getUserApp()
	{
		return (String)getParameter(USERAPP);
	}
	
	/**
	 * set the user application
	 * @param app string representing the user app
	 */
	public void setUserApp(String app)
	{
		setParameter(AccessLogInfo.USERAPP, app);
	}
	
	/**
	 * Get the action that was taken
	 * @return a constant action value
	 */
	public AccessLogAction getAction()
	{
		// Missing or unrecognised action strings come back as UNKNOWN.
		String actionStr = getActionString();
		return stringToAccessLogAction(actionStr);
	}
	
	/**
	 * Get the action as a string in case of new actions
	 * @return a string representing the action
	 */
	public String getActionString()
	{
		return (String)getParameter(ACTION);
	}
	
	/**
	 * Set the action performed
	 * @param action an action constant
	 */
	public void setAction(AccessLogAction action)
	{
		setParameter(AccessLogInfo.ACTION, accessLogActionToString(action));
	}
	
	/**
	 * Set the action given a string representation
	 * @param the action
	 */
	public void setActionString(String action)
	{
		setParameter(ACTION, action);
	}
		
	/**
	 * returns the string of the object on which the user took action
	 * @return the object acted on by the user
	 */
	public String getActionObject()
	{
		return (String)getParameter(ACTIONOBJ);
	}
	
	/**
	 * Set the action object string
	 * @param actionObj the object acted on by the user
	 */
	public void setActionObject(String actionObj)
	{
		setParameter(AccessLogInfo.ACTIONOBJ, actionObj);
	}
	
	/**
	 * Get the destination the user acted on
	 * @return the destination string
	 */
	public String getActionDest()
	{
		return (String)getParameter(ACTIONDEST);
	}
	
	/**
	 * Set the action destination 
	 * @param actionDest the destination string
	 */
	public void setActionDest(String actionDest)
	{
		setParameter(AccessLogInfo.ACTIONDEST, actionDest);
	}
	
	
	// DATA INTERFACE METHODS
	public Object getKey()
	{
		// The entry itself serves as its key.
		return this;
	}
	
	/**
	 * Only Integer keys are written. attrs is cleared and refilled for each parameter.
	 */
	public void createXML(MessagePrinter printer)
	{
		Iterator<Object> paramIt = iterator();
		Map<String, String> attrs = new Hashtable<String, String>();
		while(paramIt.hasNext())
		{
			Object po = paramIt.next();
			if (po instanceof Integer)
			{
				Integer param = (Integer)po;
				String value = getParameterString(param);
				attrs.clear();
				attrs.put("key", param.toString());
				printer.addParameter("param", value, attrs);
			}
		}
	}
	
	
	/**
	 * Params with a non-numeric key or a key outside 1..7 are ignored. Always returns true, even
	 * when nothing was read.
	 */
	public boolean parseXML(Node node)
	{
		NodeList paramNodes = node.getChildNodes();
		for(int i=0; paramNodes != null && i<paramNodes.getLength(); i++)
		{
			Node n = paramNodes.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = n.getNodeName();
				if(tag.equalsIgnoreCase("param"))
				{
					String val = Command.getNodeStringValue(n);
					
					NamedNodeMap attrNodes = n.getAttributes();
					Node keyNode = attrNodes.getNamedItem("key");
					String key = Command.getNodeStringValue(keyNode);
					
					int paramVal = getParamVal(key);
					if(paramVal != -1)
					{
						setParameter(paramVal, val);
					}
				}	
			}
		}
		
		return true;
	}
	
	/**
	 * DATETIME is parsed to a Long. A non-numeric time is dropped and any earlier value stays.
	 * Every other identifier is stored as the raw string.
	 */
	private void setParameter(int param, String val)
	{
		switch(param)
		{
		case DATETIME:
			long timestampVal = -1;
			try
			{
				timestampVal = Long.parseLong(val);
			}
			catch(NumberFormatException ex)
			{
				return;
			}
			
			setParameter(new Integer(param), new Long(timestampVal));
			break;
		default:
			setParameter(new Integer(param), val);
			break;
		}
	}
	
	/**
	 * Example: "5" gives 5, while "0", "8" and "abc" give -1.
	 */
	private int getParamVal(String paramStr)
	{
		int paramInt = -1;
		try
		{
			paramInt = Integer.parseInt(paramStr);
		}
		catch(NumberFormatException ex)
		{
			return -1;
		}
		
		if(paramInt > 0 && paramInt < AccessLogInfo.MAX_IDENTIFIERS)
		{
			return paramInt;
		}
		return -1;
	}
	
	/**
	 * Same shallow copy as the copy constructor.
	 */
	public AccessLogInfo clone()
	{
		return new AccessLogInfo(this);
	}
		
	/**
	 * given an action constant returns its string value
	 * @param action an action constant
	 * @return its string value
	 */
	
	public static String accessLogActionToString(AccessLogAction action)
	{
		// If the enum grows past the string table, this returns null instead of throwing.
		int actionVal = action.ordinal();
		if(actionVal >= 0 && actionVal < AccessLogActionStrings.length) 
		{
			return AccessLogActionStrings[actionVal];
		}
		return null;
	}
	
	/**
	 * Given a string, returns the corresponding action constant
	 * @param the action as a string
	 * @return an action constant corresponding to the string argument
	 */
	public static AccessLogAction stringToAccessLogAction(String action)
	{
		if(action == null)
		{
			return AccessLogAction.UNKNOWN;
		}
		
		// Case-insensitive match on the spaced form. "start stream" gives START_STREAM, but
		// "START_STREAM" gives UNKNOWN.
		for(int i = 0; i < AccessLogActionStrings.length; i++)
		{
			if(action.equalsIgnoreCase(AccessLogActionStrings[i]))
			{
				return AccessLogAction.values()[i];
			}
		}
		return AccessLogAction.UNKNOWN;
	}
	
	
	/* log in this format : remotehost rfc931 username date: request statuscode bytes */
	public String toCommonLogFormat()
	{
		// Fields: host, ident (always "-"), user, time, request, status "-", bytes "-". The line
		// ends with a trailing space.
		StringBuilder strb = new StringBuilder();
		strb.append(getParameterOrDefault(AccessLogInfo.USERSOURCE, "-") + " ");
		strb.append("- ");
		strb.append(getParameterOrDefault(AccessLogInfo.USERNAME, "-") + " ");
		strb.append(getLoggedTimeString() + " ");
		strb.append(getFormattedActionString() + " ");
		strb.append("- ");
		strb.append("- ");
		return strb.toString();
	}
	
	private String getLoggedTimeString()
	{
		// A missing time prints "-" as in the common log format.
		Long dt = (Long)getParameter(AccessLogInfo.DATETIME);
		if(dt != null)
		{
			return m_common_log_formatter.format(new Date(dt));
		}
		return "-";
	}
	
	private String getFormattedActionString()
	{
		String action_str = getActionString();
		if(action_str != null)
		{
			// The enum name is printed, so a custom action string that is not in the table prints
			// as UNKNOWN.
			AccessLogAction action = stringToAccessLogAction(action_str);
			// With only the action set, the request reads "START_STREAM, app: unknown,  ", with an
			// empty object and destination.
			String user_app = (String)getParameterOrDefault(AccessLogInfo.USERAPP, "unknown");
			String action_object = (String)getParameterOrDefault(AccessLogInfo.ACTIONOBJ, "");
			String action_dest = (String)getParameterOrDefault(AccessLogInfo.ACTIONDEST, "");
			return "\"" + action + ", app: " + user_app + ", " + action_object + " " + action_dest + "\"";
		}
		return "-";
	}
}
