package com.fennoza.protocol.domain;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.EncoderEventData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An EncoderStatusQuery message contains statistics pertaining to one or more encoders.
 *
 */
public class EncoderStatusQuery extends PagedQuery
{
	private String m_encoder;
	private String m_filter;
	private boolean m_retrieve_all;
	// optional parameters by which the server should filter the returned results
	private EncoderEventData m_queryParams;
	// time range specifies the range of time which these logs pertain to
	private long m_dateTimeStart;
	private long m_dateTimeEnd;
	/**
	 * PagedQuery's constructor calls reset(), which sets this to null before this initializer
	 * runs. So a new query starts with an empty list, while one that has been reset holds null.
	 */
	protected List<EncoderEventData> m_results = new ArrayList<EncoderEventData>();
	
	/**
	 * Constructs a default EncoderStatusQuery message.
	 */
	public EncoderStatusQuery()
	{
	}
	
	/**
	 * Constructs an EncoderStatusQuery message with the same contents as an existing EncoderStatusQuery.
	 *
	 * @param query The existing EncoderStatusQuery to copy.
	 */
	public EncoderStatusQuery(EncoderStatusQuery query)
	{
		// clone super class information
		super(query);

		m_dateTimeStart = query.m_dateTimeStart;
		m_dateTimeEnd = query.m_dateTimeEnd;
		m_encoder = query.m_encoder;
		m_filter = query.m_filter;
		m_retrieve_all = query.m_retrieve_all;
		// The query parameters object is shared with the source, not copied.
		m_queryParams = query.m_queryParams;
		m_results = null;
		if (query.m_results != null)
			m_results = new ArrayList<EncoderEventData>(query.m_results);
	}
	
	/**
	 * Resets this EncoderStatusQuery message as if it were just created.
	 */
	@Override
	public void reset()
	{
		super.reset();
		m_encoder = null;
		m_filter = null;
		m_retrieve_all = false;
		m_queryParams = null;
		m_dateTimeStart = 0;
		m_dateTimeEnd = 0;
		// Left null rather than empty; addEncoderStatus creates the list on demand.
		m_results = null;
	}
	
	/**
	 * Gets a clone of this EncoderStatusQuery.
	 *
	 * @return A clone of this EncoderStatusQuery.
	 * @see com.fennoza.protocol.domain.PagedQuery#clone()
	 */
	@Override
	public EncoderStatusQuery clone()
	{
		return new EncoderStatusQuery(this);
	}

	@Override
	protected void createQueryXML(MessagePrinter printer)
	{
		printer.addParameter("encoder", m_encoder);
		printer.addParameter("filter", m_filter);
		printer.addParameter("all", m_retrieve_all);
		// Zero means no bound, so each attribute is written only when its value is non-zero. With
		// start 1000 and end 0, only start="1000" is written. With both zero, the daterange
		// element is left out.
		if (m_dateTimeStart != 0 || m_dateTimeEnd != 0)
		{
			Map<String, String> attrs = new Hashtable<String, String>();
			if (m_dateTimeStart != 0)
				attrs.put("start", Long.valueOf(m_dateTimeStart).toString());
			if (m_dateTimeEnd != 0)
				attrs.put("end", Long.valueOf(m_dateTimeEnd).toString());
			printer.addOpenSection("daterange", attrs, true);
		}
		if (m_queryParams != null)
		{
			printer.addOpenSection("params");
			m_queryParams.createXML(printer);
			printer.addCloseSection("params");
		}
		if (m_results != null)
		{
			Iterator<EncoderEventData> it = m_results.iterator();
			while (it.hasNext())
			{
				EncoderEventData e = it.next();
				e.createXML(printer);
			}
		}
	}

	@Override
	protected boolean parseQueryXML(Node node)
	{
		// Page, pagesize and total children are also visited here but match no branch;
		// PagedQuery.parseXML has already read them.
		NodeList items = node.getChildNodes();
		for (int i = 0; i < items.getLength(); i++)
		{
			Node n = items.item(i);
			String tag = n.getNodeName();
			if (tag.equalsIgnoreCase("encoder"))
				m_encoder = Command.getNodeStringValue(n);
			else if (tag.equalsIgnoreCase("filter"))
				m_filter = Command.getNodeStringValue(n);
			else if (tag.equalsIgnoreCase("all"))
				m_retrieve_all = Command.getNodeStringValue(n).equalsIgnoreCase("true");
			else if (tag.equalsIgnoreCase("daterange"))
			{
				NamedNodeMap attrs = n.getAttributes();
				Node startNode = attrs.getNamedItem("start");
				// A missing attribute leaves the current value unchanged.
				if (startNode != null)
					m_dateTimeStart = Command.getNodeLongValue(startNode);
				Node endNode = attrs.getNamedItem("end");
				if (endNode != null)
					m_dateTimeEnd = Command.getNodeLongValue(endNode);
			}
			else if (tag.equals("status"))
			{
				EncoderEventData data = new EncoderEventData();
				// Only entries whose parseXML returns true are kept. They are appended to any
				// results already held, since parsing does not reset.
				if (data.parseXML(n))
					addEncoderStatus(data);
			}
			else if (tag.equalsIgnoreCase("params"))
			{
				NodeList statusItems = n.getChildNodes();
				// find the first valid node
				int statusItem = 0;
				// Skips whitespace text and other non-element nodes; only the first element under
				// params is parsed.
				while (statusItem < statusItems.getLength() && statusItems.item(statusItem).getNodeType() != Node.ELEMENT_NODE)
					statusItem++;
				m_queryParams = new EncoderEventData();
				m_queryParams.parseXML(statusItems.item(statusItem));
			}
		}
		
		return true;
	}
	
	/**
	 * Sets the name of the encoder to retrieve logs from, or <i>null</i> to retrieve
	 * status from all encoders. If retrieving encoders by name, the filter should be set
	 * through setFilter().
	 *
	 * @param encoder The name of the encoder to retrieve logs from, or <i>null</i> to retrieve logs from
	 *  all encoders.
	 * @see #setFilter(String)
	 */
	public void setEncoder(String encoder)
	{
		m_encoder = encoder;
	}
	
	/**
	 * Gets the name of the encoder to retrieve logs from.
	 *
	 * @return The name of the encoder to retrieve logs from, or <i>null</i> to retrieve logs from
	 * all encoders.
	 */
	public String getEncoder()
	{
		return m_encoder;
	}

	/**
	 * Sets the name of the filter to use when retrieve encoder logs.
	 *
	 * @param filter The name of the filter to use when retrieving encoder logs, or <i>null</i> to
	 *  retrieve logs from all encoders.
	 * @see #setEncoder(String)
	 */
	public void setFilter(String filter)
	{
		m_filter = filter;
	}
	
	/**
	 * Gets the name of the filter to use when retrieve encoder logs.
	 *
	 * @return The name of the filter to use when retrieving encoder logs, or <i>null</i> to retrieve logs
	 *  from all encoders.
	 * @see #getEncoder()
	 */
	public String getFilter()
	{
		return m_filter;
	}
	
	/**
	 * Sets whether all logs are to be retrieved, or only recent logs.
	 *
	 * @param all <i>true</i> to retrieve all log entries, or <i>false</i> to
	 *  retrieve the most recent log entries.
	 */
	public void setRetrieveAll(boolean all)
	{
		m_retrieve_all = all;
	}

	/**
	 * Gets whether all logs are to be retrieved, or only recent logs.
	 *
	 * @return <i>true</i> if all log entries are to be retrieved, or <i>false</i>
	 *  if only the most recent log entries are to be retrieved.
	 */
	public boolean getRetrieveAll()
	{
		return m_retrieve_all;
	}
	
	/**
	 * Gets the results of this query.
	 *
	 * @return The results of a query.
	 */
	public List<EncoderEventData> getEncoderStatus()
	{
		return m_results;
	}

	/**
	 * Sets the results of an encoder status query.
	 *
	 * @param results The encoder status result list.
	 * @see #getEncoderStatus()
	 */
	public void setEncoderStatus(List<EncoderEventData> results)
	{
		m_results = results;
	}
	
	/**
	 * Adds an encoder status item to the results of the query.
	 *
	 * @param status The encoder status to add to the query results.
	 * @see #getEncoderStatus()
	 */
	public void addEncoderStatus(EncoderEventData status)
	{
		if (m_results == null)
			m_results = new ArrayList<EncoderEventData>();
		m_results.add(status);
	}
	
	/**
	 * Gets the start time of the time range to retrieve log entries from. If this value
	 * is zero then there is no explicit start time.
	 *
	 * @return The start time of the time range to retrieve log entries from.
	 * @see #getEndTimeRange()
	 * @see #setTimeRange(long, long)
	 */
	public long getStartTimeRange()
	{
		return m_dateTimeStart;
	}
	
	/**
	 * Sets the start time of the time range to retrieve log entries from. If this value
	 * is zero then there is no explicit start time.
	 *
	 * @param startTime The start time of the time range to retrieve log entries from.
	 */
	public void setStartTimeRange(long startTime)
	{
		m_dateTimeStart = startTime;
	}
	
	/**
	 * Gets the end time of the time range to retrieve log entries from. If this value
	 * is zero then there is no explicit end time.
	 *
	 * @return The end time of the time range to retrieve log entries from.
	 * @see #getStartTimeRange()
	 * @see #setTimeRange(long, long)
	 */
	public long getEndTimeRange()
	{
		return m_dateTimeEnd;
	}

	/**
	 * Sets the end time of the time range to retrieve log entries from. If this value is zero
	 * then there is no explicit end time.
	 *
	 * @param endTime The end time of the time range to retrieve log entries from.
	 */
	public void setEndTimeRange(long endTime)
	{
		m_dateTimeEnd = endTime;
	}
	
	/**
	 * Sets the time range to retrieve log entries from. If either value is zero, then there
	 * is no explicit time range in the corresponding end.
	 *
	 * @param startTime The start of the time range.
	 * @param endTime The end of the time range.
	 */
	public void setTimeRange(long startTime, long endTime)
	{
		m_dateTimeStart = startTime;
		m_dateTimeEnd = endTime;
	}
	
	/**
	 * Gets parameters by which the server should filter the returned results. If
	 * this is <i>null</i> then the server will determine its own filtering method.
	 *
	 * @return Parameters by which the server should filter the returned results.
	 */
	public EncoderEventData getQueryParams()
	{
		return m_queryParams;
	}
	
	/**
	 * Sets the parameters by which the server should filter the returned results.
	 * If this is <i>null</i> then the server will determine its own filtering method.
	 *
	 * @param queryParams Parameters by which the server should filter the returned results.
	 */
	public void setQueryParams(EncoderEventData queryParams)
	{
		m_queryParams = queryParams;
	}
}
