package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.TimeStamp;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command used to let the client retrieve the structure of the archive,
 * or a part of it.<br> 
 * Without a filter the command asks for the list of available days. An hour
 * filter ("hours", a list of dates) or a minute filter ("mins", a list of dates
 * with hours) may be set instead.
 * <pre>
 * &lt;command id="1" name="list_archive"&gt;
 *   &lt;mins&gt;(timestamp),(timestamp), etc. &lt;/mins&gt;
 * &lt;/command&gt;
 * </pre>
 * The reply may contain the elements "avail_days", "avail_hours" (with a "date"
 * attribute) and "avail_mins" (with a "date" attribute holding date and hour).
 * Days and hours are written as comma separated lists, partly run-length coded;
 * minutes are difference coded and run-length coded with {@link SettingsUtil}.
 */
@PermissionRequired(list=Permission.PermissionType.VIEW_ARCHIVE_CONTENT)
public class ListArchive extends Command
{
	
	/**
	 * Request filters; createMessage sends at most one of them, with the minute filter taking
	 * precedence.
	 */
	private List<TimeStamp> m_hours_filter = null;
	private List<TimeStamp> m_mins_filter = null;
	
	/**
	 * Reply content. The maps are LinkedHashMaps wherever this class creates them, so avail_hours
	 * and avail_mins are written in the order the dates were parsed or set.
	 */
	private List<TimeStamp> m_days = null;
	private Map<TimeStamp,List<TimeStamp>> m_hours = null;
	private Map<TimeStamp,List<Integer>> m_mins = null;
	

	/**
	 * Returns every field to null, the same state as a new instance.
	 */
	public void reset() {
		m_hours_filter = null;
		m_mins_filter = null;
		
		m_days = null;
		m_hours = null;
		m_mins = null;			
	}
			
	/**
	 * @see Command#getMessagePurpose()
	 */
	public String getMessagePurpose() {
		return "Retrieving list of archive contents";
	}

	/**
	 * @see Command#getCommandName()
	 */
	public String getCommandName() {
		return "list_archive";
	}
	
	/**
	 * Writes the available days, hours and minutes, together with the
	 * filters that were used, into the reply.
	 */
	protected boolean createReply(MessagePrinter printer) {
	
		if(m_days != null) {
			String days = encodeDays(m_days);
			printer.addParameter("avail_days",days);
		}
		
		if(m_hours != null) {
			
			// if a filter has been set, let's put a reply node
			if(m_hours_filter != null) {
				StringBuffer buffer = new StringBuffer();
				Iterator<TimeStamp> it = m_hours_filter.iterator();
				while(it.hasNext()) {
					TimeStamp t = it.next(); 
					buffer.append(t.printDate());
					
					if(it.hasNext())
						buffer.append(",");			
				}
				printer.addParameter("hours",buffer.toString());
			}
			
			// iterate keys, and put them along with the encoded hours list
			Iterator<TimeStamp> it = m_hours.keySet().iterator();
			while(it.hasNext()) {
				TimeStamp date = it.next();
				List<TimeStamp> hours = m_hours.get(date);
				String hours_str = encodeHours(hours);
				Map<String,String> attribs = new HashMap<String,String>();
				attribs.put("date",date.printDate());
				printer.addParameter("avail_hours", hours_str, attribs);

			}
		}
		
		if(m_mins != null) {
			
			if(m_mins_filter != null) {
				StringBuffer buffer = new StringBuffer();
				Iterator<TimeStamp> it = m_mins_filter.iterator();
				while(it.hasNext()) {
					TimeStamp t = it.next(); 
					buffer.append(t.printDateAndHours());
					
					if(it.hasNext())
						buffer.append(",");			
				}
				printer.addParameter("mins",buffer.toString());
			} 
			
			// iterate the keys
			Iterator<TimeStamp> it = m_mins.keySet().iterator();
			while(it.hasNext()) {
				TimeStamp date = it.next();
				List<Integer> mins = m_mins.get(date);
				// Minutes are first turned into differences, then run-length coded; parseReplyMins
				// undoes the two steps in reverse order.
				String mins_str = SettingsUtil.runLengthEncode(SettingsUtil.differenceCode(mins));
				Map<String,String> attribs = new HashMap<String,String>();
				attribs.put("date",date.printDateAndHours());
				printer.addParameter("avail_mins",mins_str,attribs);
			}
		}
				
		return true;
	}
	
	/**
	 * Encodes a list of hours as a comma separated string. Partial hours are
	 * written as hour:first_min-last_min; full hours following a previous entry
	 * are collected as hour differences and written run-length coded with
	 * {@link SettingsUtil}.
	 */
	private String encodeHours(List<TimeStamp> hours) {
		
		if(hours==null || hours.size()<=0)
			return "";
		
		StringBuffer res = new StringBuffer();
	
		Iterator<TimeStamp> it = hours.iterator();
		
		// last is the previous entry of either kind, so each run offset is relative to the hour
		// just before it, not to the first hour of the list.
		TimeStamp last = null;
		List<Integer> run = new LinkedList<Integer>();
		
		while(it.hasNext()) {
			
			TimeStamp ts = it.next();
			
			// can the hour be compressed with run-level coding?
			if(ts.first_min == 0 && ts.last_min == 59) {
				// A full hour that opens the list is written as "hour:" with no minute range; only
				// later full hours go into the run buffer.
				if(last == null) {
					
					res.append(ts.hour);
					res.append(":");
					
					if(it.hasNext())
						res.append(",");
					
				} else {
					// Example: full hours 3, 4 and 5, then 7:10-20, give "3:," plus run [1, 1],
					// which is flushed before "7:10-20" is written.
					int d = ts.hour - last.hour;
					run.add(d);	
				}
			} else {
				
				// or does it contain part of the hour?
				// empty the run-buffer
				if(run.size()>0) {
					// Offsets must be flushed before an explicit entry, because parseReplyHours
					// resets its running hour at every entry containing ':'.
					String rle = SettingsUtil.runLengthEncode(run);
					res.append(rle);
					res.append(",");
					
					// clean buffer
					run.clear();
				}
			
				// use standard notation
				res.append(ts.hour);
				res.append(":");
				res.append(ts.first_min);
				res.append("-");
				res.append(ts.last_min);
				
				if(it.hasNext())
					res.append(",");
			}
					
			last = ts;
		}
		
		// A trailing run is appended last; the check keeps exactly one separator between the
		// previous entry and the run.
		if(run.size()>0) {
			String rle = SettingsUtil.runLengthEncode(run);
			
			// not ending with appended ","?
			if(res.charAt(res.length()-1) != ',')
				res.append(",");
			
			res.append(rle);
		}
		
		return res.toString();
	}
	
	/**
	 * Encodes a list of days as a comma separated string. Partial days are
	 * written as year/month/day-first_hour:first_min-last_hour:last_min; full
	 * days following a previous entry are collected as day differences and
	 * written run-length coded with {@link SettingsUtil}.
	 * 
	 * @return comma separated list of days
	 */
	private String encodeDays(List<TimeStamp> days) {
		
		if(days==null || days.size()<=0)
			return "";
		
		StringBuffer res = new StringBuffer();
	
		Iterator<TimeStamp> it = days.iterator();
		
		TimeStamp last = null;
		List<Integer> run = new LinkedList<Integer>();
		
		while(it.hasNext()) {
			
			TimeStamp ts = it.next();
			
			// can the day be compressed with run-level coding?
			if(ts.first_hour == 0 && ts.first_min == 0 && ts.last_hour == 23 && ts.last_min == 59) {
				// A full day that opens the list is written as year/month/day without an hour
				// range.
				if(last == null) {
					
					res.append(ts.year);
					res.append("/");
					res.append(ts.month);
					res.append("/");
					res.append(ts.day);
					
					if(it.hasNext())
						res.append(",");
					
				} else {
				
					// Day difference to the previous entry; two entries on the same day give 0,
					// which is logged but still added to the run.
					int d = ts.getDiffInDays(last);
					
					// should not happen, log the values involved
					if(d == 0) {
						long t1 = ts.getDaysInMillis();
						long t2 = last.getDaysInMillis();
						Slf4jLoggerManager.getSystemLogger().info("DiffInDays was 0, last = " + 
								last + ", ts = " + ts + ", t1 = " + t1 + ", t2 = " + t2);
					}
					
					run.add(d);	
				}
			} else {
				
				// or does it contain part of the day?
				// empty the run-buffer
				if(run.size()>0) {
					// Flushed before an explicit date, because parseReplyDays resets its running
					// day at every entry containing '/'.
					String rle = SettingsUtil.runLengthEncode(run);
					res.append(rle);
					res.append(",");
					
					// clean buffer
					run.clear();
				}
			
				// use standard notation
				res.append(ts.year);
				res.append("/");
				res.append(ts.month);
				res.append("/");
				res.append(ts.day);
				res.append("-");
				res.append(ts.first_hour);
				res.append(":");
				res.append(ts.first_min);
				res.append("-");
				res.append(ts.last_hour);
				res.append(":");
				res.append(ts.last_min);
							
				if(it.hasNext())
					res.append(",");
			}
					
			last = ts;
		}
		
		if(run.size()>0) {
			
			String rle = SettingsUtil.runLengthEncode(run);

			// not ending with appended ","?
			if(res.charAt(res.length()-1) != ',')
				res.append(",");
			
			res.append(rle);
		}
		
		return res.toString();
	}
	
	/**
	 * Writes the minute filter if set, otherwise the hour filter if set,
	 * otherwise an empty "days" section asking for the available days.
	 */
	protected boolean createMessage(MessagePrinter printer) {
		
		if(m_mins_filter != null) {
			StringBuffer buffer = new StringBuffer();
			Iterator<TimeStamp> it = m_mins_filter.iterator();
			while(it.hasNext()) {
				TimeStamp t = it.next(); 
				buffer.append(t.printDateAndHours());
				
				if(it.hasNext())
					buffer.append(",");			
			}
			printer.addParameter("mins",buffer.toString());
		} else if(m_hours_filter != null) {
			StringBuffer buffer = new StringBuffer();
			Iterator<TimeStamp> it = m_hours_filter.iterator();
			while(it.hasNext()) {
				TimeStamp t = it.next(); 
				buffer.append(t.printDate());
				
				if(it.hasNext())
					buffer.append(",");			
			}
			printer.addParameter("hours",buffer.toString());
		} else
			printer.addOpenSection("days",true);
		
		return true;
	}
	
	/**
	 * Parses the filters and the available days, hours and minutes
	 * contained in the reply.
	 */
	public void parseReply(MessageParser parser) throws ParseException {
	
		NodeList items = parser.getChildNodes(parser.getReplyContent());
		
		for(int i=0;items!=null&&i<items.getLength();i++) {
			
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if(tag.equals("mins"))
				parseMinsFilter(parser.getTextValue(node));
			else if(tag.equals("hours"))
				parseHoursFilter(parser.getTextValue(node));
			else if(tag.equals("avail_days"))
				parseReplyDays(parser.getTextValue(node));
			else if(tag.equals("avail_hours"))
				parseReplyHours(parser,node);
			else if(tag.equals("avail_mins"))
				parseReplyMins(parser,node);
			
		}
	}
	
	/**
	 * Parses a comma separated list of date TimeStamps, and adds
	 * the values in <code>m_hours_filter</code>.
	 */
    private void parseHoursFilter(String str) {
    	
    	// Entries are split at commas with optional following whitespace. Entries rejected by
    	// parseDateStamp are dropped, the list stays null if none is valid, and values are
    	// appended to any list already present.
    	String[] list = str.split(",\\s*");
    	if(list == null || list.length == 0)
    		return;

    	for(int i=0;i<list.length;i++) {
    		TimeStamp ts = new TimeStamp();
    		if(ts.parseDateStamp(list[i])) {
    			if(m_hours_filter == null)
    				m_hours_filter = new LinkedList<TimeStamp>();
    			
    			m_hours_filter.add(ts);
    		}
    	}
    }

	/**
	 * Parses a comma separated list of date and hour TimeStamps, and adds
	 * the values in <code>m_mins_filter</code>.
	 */
    private void parseMinsFilter(String str) {
    	
    	// Same rules as parseHoursFilter, using date and hour.
    	String[] list = str.split(",\\s*");
    	if(list == null || list.length == 0)
    		return;

    	for(int i=0;i<list.length;i++) {
    		TimeStamp ts = new TimeStamp();
    		if(ts.parseDateAndHour(list[i])) {
    			if(m_mins_filter == null)
    				m_mins_filter = new LinkedList<TimeStamp>();
    			
    			m_mins_filter.add(ts);
    		}
    	}
    }

    /**
     * Parses an "avail_mins" node: the "date" attribute holds date and hour,
     * the text is a run-length and difference coded list of minutes.
     */
	private void parseReplyMins(MessageParser parser, Node node) throws ParseException {
		
		// The map is created before the date check, so it is non-null even when every node is
		// skipped.
		if(m_mins == null)
			m_mins = new LinkedHashMap<TimeStamp,List<Integer>>();
		
		TimeStamp date = null;
		
		NamedNodeMap attribs = node.getAttributes();
	    Node id_node = attribs.getNamedItem("date");
	   	if (id_node != null && id_node.getNodeName().equals("date")) { 
	   							
	   		date = new TimeStamp(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	   		if(!date.parseDateAndHour(id_node.getNodeValue()))
	   			date = null;	
	   	}
	   	
	   	// skip the node when the date is missing or invalid
	   	if(date == null) {
            Slf4jLoggerManager.getSystemLogger().warn(
                "Failed to parse archive date: " + (id_node != null ? id_node.getNodeValue() : null));
            return;
	   	}
	   	
		String str = parser.getTextValue(node);
		// Decoding mirrors createReply: run-length decode first, then turn the differences back
		// into minutes.
		List<Integer> offsets = SettingsUtil.runLengthDecode(str);
		List<Integer> mins = SettingsUtil.differenceDecode(offsets);
		m_mins.put(date, mins);
	}

    /**
     * Parses an "avail_hours" node: the "date" attribute holds the date,
     * the text is a list of hour:first_min-last_min entries, plain hour
     * offsets and run-length coded hour offsets.
     * @see #encodeHours(List)
     */
	private void parseReplyHours(MessageParser parser, Node node) throws ParseException {
		
		if(m_hours == null)
			m_hours = new LinkedHashMap<TimeStamp,List<TimeStamp>>();
		
	    TimeStamp date = null;
		
		NamedNodeMap attribs = node.getAttributes();
	    Node id_node = attribs.getNamedItem("date");
	   	if (id_node != null && id_node.getNodeName().equals("date")) { 
	   							
	   		date = new TimeStamp(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	   		if(!date.parseDateStamp(id_node.getNodeValue()))
	   			date = null;	
	   	}
	   	
	   	// skip the node when the date is missing or invalid
	   	if(date == null) {
            Slf4jLoggerManager.getSystemLogger().warn(
                "Failed to parse archive date: " + (id_node != null ? id_node.getNodeValue() : null));
            return;
	   	}
		
		String str = parser.getTextValue(node);

		// The list is stored only after the whole text is read, so an invalid first entry or ':'
		// entry drops this date entirely.
		List<TimeStamp> hours = new LinkedList<TimeStamp>();
		
		String[] list = str.split(",\\s*");
    	if(list == null || list.length == 0)
    		return;

    	int start_hour;
    	TimeStamp start_ts = new TimeStamp();
		if(!start_ts.parseHourRange(list[0]))
			return;
		
		start_hour = start_ts.hour;
		hours.add(start_ts);
    	
    	// build the hour-list
    	for(int i=1;i<list.length;i++) {
    		
    		// run-length coded offsets contain an "n"
        	if(list[i].contains("n")) {
        		// Each decoded offset advances the running hour; for example, base 3 with offsets
        		// 1, 1 adds hours 4 and 5.
        		List<Integer> offsets = SettingsUtil.runLengthDecode(list[i]);
        		if(offsets != null) {
        			Iterator<Integer> it = offsets.iterator();
        			while(it.hasNext()) {
                        long val = it.next().intValue();
                        start_hour += val;
                        
                        hours.add(new TimeStamp(0, 0, 0, start_hour, 0, 0, 0, 0 ,0, 0, 59));
        			}
        		}
            } 
        	// TimeStamp notation?
        	else if(list[i].contains(":")) {
        		TimeStamp ts = new TimeStamp();
                if(!ts.parseHourRange(list[i]))
                	return;
                
                // An explicit entry becomes the new base, matching encodeHours, where offsets are
                // taken from the previous entry.
                start_hour = ts.hour;
                
                hours.add(ts);
        	}
        	// plain hour offset?
        	else {
				// An entry with neither 'n' nor ':' is a single offset; a non-numeric one throws
				// NumberFormatException out of this method.
				int h = Integer.parseInt(list[i]);
            	start_hour += h;
                hours.add(new TimeStamp(0,0,0,start_hour,0,0,0,0,0,0,59));
        	}
        }
    	m_hours.put(date, hours);
	}

	/**
	 * Parses the "avail_days" list: date stamps, plain day offsets and
	 * run-length coded day offsets relative to the previous day.
	 * @see #encodeDays(List)
	 */
	private void parseReplyDays(String str) {
		
		// The list is replaced on every call, so with several avail_days nodes only the last one
		// is kept.
		m_days = new LinkedList<TimeStamp>();

		String[] list = str.split(",\\s*");
    	if(list == null || list.length == 0)
    		return;
    	
    	long start = 0;
    	TimeStamp start_ts = new TimeStamp();
		if(!start_ts.parseDateStamp(list[0]))
			return;
		
		// start holds the current day in milliseconds, and every following offset is added to it;
		// an explicit date resets it.
		start = start_ts.getDaysInMillis();
		m_days.add(start_ts);
    	
    	// build the day-list
    	for(int i=1;i<list.length;i++) {
    		
    		// run-length coded offsets contain an "n"
        	if(list[i].contains("n")) {
        		List<Integer> offsets = SettingsUtil.runLengthDecode(list[i]);
        		if(offsets != null) {
        			Iterator<Integer> it = offsets.iterator();
        			while(it.hasNext()) {
                        long val = it.next().intValue();
                        // Example: offsets 1, 1, 2 after day D give D+1, D+2 and D+4, each with
                        // the range 0:00 to 23:59.
                        start += val*86400000L;	// milliseconds per day
                        TimeStamp ts = new TimeStamp(start);
                        ts.first_min = ts.first_hour = 0;
                        ts.last_hour = 23;
                        ts.last_min = 59;  
                        m_days.add(ts);
        			}
        		}
            } 
        	// TimeStamp notation?
        	else if(list[i].contains("/")) {
        		TimeStamp ts = new TimeStamp();
                // Unlike parseReplyHours, a bad entry here keeps the days already added to m_days.
                if(!ts.parseDateStamp(list[i]))
                	return;
                
                start = ts.getDaysInMillis();
                m_days.add(ts);
        	}
        	// plain day offset?
        	else {
				int days = Integer.parseInt(list[i]);
            	// The long literal keeps the product in long arithmetic: 25 days is 2,160,000,000
            	// ms, which is more than Integer.MAX_VALUE (2,147,483,647).
            	start += (days * 86400000L);
            	TimeStamp ts = new TimeStamp(start);
            	ts.first_min = ts.first_hour = 0;
            	ts.last_hour = 23;
            	ts.last_min = 59;
            	m_days.add(ts);
        	}
        }
	}

	/**
	 * Parses the "mins" and "hours" filters of the command; "days" carries
	 * no filter.
	 */
	@Override
	public void parseMessage(MessageParser parser) throws ParseException {
		
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		
		for(int i=0;items!=null&&i<items.getLength();i++) {
			
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if(tag.equals("mins"))
				parseMinsFilter(parser.getTextValue(node));
			else if(tag.equals("hours"))
				parseHoursFilter(parser.getTextValue(node));
			else if(tag.equals("days"))
				;
			
		}
	}

	public void setHoursFilter(List<TimeStamp> hours_filter) {
		m_hours_filter = hours_filter;
	}

	public List<TimeStamp> getHoursFilter() {
		return m_hours_filter;
	}

	public void setMinsFilter(List<TimeStamp> mins_filter) {
		m_mins_filter = mins_filter;
	}

	public List<TimeStamp> getMinsFilter() {
		return m_mins_filter;
	}

	public void setDays(List<TimeStamp> days) {
		// Copies the given list; a null argument throws NullPointerException.
		m_days = new LinkedList<TimeStamp>(days);
	}

	public List<TimeStamp> getDays() {
		return m_days;
	}

	/**
	 * Sets the available hours of the given date.
	 */
	public void setHours(TimeStamp date, List<TimeStamp> hours) {
		
		if(m_hours == null)
			m_hours = new LinkedHashMap<TimeStamp,List<TimeStamp>>();
		
		// The list is stored by reference, not copied.
		m_hours.put(date,hours);
	}

	public Map<TimeStamp,List<TimeStamp>> getAllHours() {
		return m_hours;
	}

	public List<TimeStamp> getHours(TimeStamp date) {
		
		if(m_hours == null)
			return null;
		
		Iterator<TimeStamp> it = m_hours.keySet().iterator();
		while(it.hasNext()) {
			TimeStamp t = it.next();
			
			// Matches on year, month and day only, so any TimeStamp of that date finds the entry;
			// the first match in insertion order wins.
			if(t.year == date.year && t.month == date.month && t.day == date.day) 
				return m_hours.get(t);
		}
		
		return null; 
	}
	
	/**
	 * @see {@link #setHours(TimeStamp, List)}
	 */
	public void setMins(TimeStamp date, List<Integer> mins) {
		
		if(m_mins == null)
			m_mins = new LinkedHashMap<TimeStamp,List<Integer>>();
		
		m_mins.put(date,mins);
	}

	public Map<TimeStamp,List<Integer>> getAllMins() {
		return m_mins;
	}

	/**
	 * @see {@link #setHours(TimeStamp, List)}
	 */
	public List<Integer> getMins(TimeStamp date) {
		
		if(m_mins == null)
			return null;
		
		Iterator<TimeStamp> it = m_mins.keySet().iterator();
		while(it.hasNext()) {
			TimeStamp t = it.next();
			
			// Same lookup as getHours, but the hour must match as well.
			if(t.year == date.year && t.month == date.month && 
					t.day == date.day && t.hour == date.hour)  {
				return m_mins.get(t);
			}
		}
		
		return null; 
	}
}
