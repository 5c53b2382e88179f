/*
 * Carries an access-log search and its answers as XML. The request may hold a date range, a set of
 * AccessLogInfo fields to match, and a list of AccessLogInfo results. createQueryXML writes these
 * sections in that order, and parseQueryXML reads the same elements back. A range bound of 0
 * counts as unset, so a range of 0 to 0 writes no daterange element.
 */
package com.fennoza.protocol.domain;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccessLogQuery extends PagedQuery
{
	private AccessLogInfo m_queryParams;
	private long m_dateTimeStart;
	private long m_dateTimeEnd;
	private List<AccessLogInfo> m_results;
	
	public AccessLogQuery()
	{
	}
	
	/**
	 * Dates and results are copied, but the query-params object is shared with the source. A
	 * change to it through either query shows in both. The results list is new, yet it holds the
	 * same AccessLogInfo objects.
	 */
	public AccessLogQuery(AccessLogQuery query)
	{
		super(query);
		
		m_dateTimeStart = query.m_dateTimeStart;
		m_dateTimeEnd = query.m_dateTimeEnd;
		
		if(query.m_queryParams != null)
		{
			m_queryParams = query.m_queryParams;
		}
		
		if(query.m_results != null)
		{
			m_results = new ArrayList<AccessLogInfo>(query.m_results);
		}
	}
	
	public AccessLogQuery clone()
	{
		return new AccessLogQuery(this);
	}
	
	/**
	 * Puts the query back to its blank state: no params, no results, no range. It also clears
	 * whatever state PagedQuery keeps.
	 */
	public void reset()
	{
		super.reset();
		m_queryParams = null;
		m_results = null;
		
		m_dateTimeStart = 0;
		m_dateTimeEnd = 0;
	}
	
	protected void createQueryXML(MessagePrinter printer)
	{
		// Each bound is written only when it is nonzero. For example, start=1000 and end=0 give a
		// daterange with just start="1000", and a reader then sees no end bound.
		if(m_dateTimeStart != 0 || m_dateTimeEnd != 0)
		{
			Map<String, String> attrs = new Hashtable<String, String>();
			if(m_dateTimeStart != 0)
			{
				attrs.put("start", new Long(m_dateTimeStart).toString());
			}
			if(m_dateTimeEnd != 0)
			{
				attrs.put("end", new Long(m_dateTimeEnd).toString());
			}
			
			printer.addOpenSection("daterange", attrs, true);
		}
		
		if(m_queryParams != null)
		{
			printer.addOpenSection("params");
			m_queryParams.createXML(printer);
			printer.addCloseSection("params");
		}
		
		// Results travel in the same message as the query, so one class can carry both the request
		// and its reply.
		createResultXML(printer);
	}
	
	/**
	 * Writes nothing when the list is null. Otherwise each result gets its own "result" section,
	 * holding that entry's key/value params.
	 */
	protected void createResultXML(MessagePrinter printer)
	{
		if(m_results == null)
		{
			return;
		}
		
		Iterator<AccessLogInfo> it = m_results.iterator();
		while(it.hasNext())
		{
			AccessLogInfo logInfo = it.next();
			printer.addOpenSection("result");
			logInfo.createXML(printer);
			printer.addCloseSection("result");
		}
	}
	
	
	protected boolean parseQueryXML(Node node)
	{
		NodeList children = node.getChildNodes();
		for(int i=0; children != null && i<children.getLength(); i++)
		{
			Node n = children.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = n.getNodeName();
				
				// Tag names match case-insensitively. A later "params" element replaces any
				// earlier one.
				if(tag.equalsIgnoreCase("params"))
				{
					m_queryParams = new AccessLogInfo();
					m_queryParams.parseXML(n);
				}
				
				else if(tag.equalsIgnoreCase("daterange"))
				{
					NamedNodeMap attrs = n.getAttributes();
					Node startNode = attrs.getNamedItem("start");
					// A missing start or end attribute leaves the current bound untouched, so a
					// field set before the parse keeps its value.
					if(startNode != null)
					{
						m_dateTimeStart = Command.getNodeLongValue(startNode);
					}
					Node endNode = attrs.getNamedItem("end");
					if(endNode != null)
					{
						m_dateTimeEnd = Command.getNodeLongValue(endNode);
					}
				}
				else if(tag.equalsIgnoreCase("result"))
				{
					AccessLogInfo logInfo = new AccessLogInfo();
					logInfo.parseXML(n);
					// Results are appended to the existing list, not put in place of it. Parsing
					// into a query that already holds results adds to them unless reset() runs
					// first.
					if(m_results == null)
					{
						m_results = new ArrayList<AccessLogInfo>();
					}
					m_results.add(logInfo);
				}
			}
		}
		
		// Always returns true, even when no known element was found.
		return true;
	}



	/**
	 * @return the queryParams
	 */
	public AccessLogInfo getQueryParams()
	{
		return m_queryParams;
	}



	/**
	 * @param queryParams the queryParams to set
	 */
	public void setQueryParams(AccessLogInfo queryParams)
	{
		m_queryParams = queryParams;
	}



	/**
	 * @return the dateTimeStart
	 */
	public long getStartTimeRange()
	{
		return m_dateTimeStart;
	}



	/**
	 * @param startTime the dateTimeStart to set
	 */
	public void setStartTimeRange(long startTime)
	{
		m_dateTimeStart = startTime;
	}



	/**
	 * @return the dateTimeEnd
	 */
	public long getEndTimeRange()
	{
		return m_dateTimeEnd;
	}



	/**
	 * @param endTime the dateTimeEnd to set
	 */
	public void setEndTimeRange(long endTime)
	{
		m_dateTimeEnd = endTime;
	}
	
	public void setTimeRange(long startTime, long endTime)
	{
		m_dateTimeStart = startTime;
		m_dateTimeEnd = endTime;
	}



	/**
	 * @return the results
	 */
	public List<AccessLogInfo> getResults()
	{
		// Returns null, not an empty list, when no results have been set or parsed.
		return m_results;
	}



	/**
	 * @param results the results to set
	 */
	public void setResults(List<AccessLogInfo> results)
	{
		this.m_results = results;
	}
	
}
