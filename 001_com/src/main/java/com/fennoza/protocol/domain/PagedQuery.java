package com.fennoza.protocol.domain;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.Data;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A PagedQuery is a type of Data object for queries whose responses contain multiple entries
 * which can be broken up into 'pages'. The page number, the page size and the total number of
 * entries of a query are included as parameters in the message.
 * <p>
 * An example of how this class can be used is the EncoderStatusQuery class; an EncoderStatusQuery
 * contains multiple EncoderEventData objects along with the paging information.
 */
public abstract class PagedQuery implements Data
{
	private int m_pageNo;
	private int m_resultsPerPage;
	private int m_resultsTotal;
	
	/**
	 * Constructs a new PagedQuery.
	 */
	public PagedQuery()
	{
		// reset() is overridable, so a subclass's reset runs here before that subclass's field
		// initializers. Any field it sets that also has an initializer is then overwritten.
		reset();
	}
	
	/**
	 * Constructs a new PagedQuery with the same contents as an existing PagedQuery.
	 *
	 * @param query The existing PagedQuery to copy.
	 */
	public PagedQuery(PagedQuery query)
	{
		// Copies fields directly without calling reset, so a subclass's reset does not run when
		// copying.
		m_pageNo = query.m_pageNo;
		m_resultsPerPage = query.m_resultsPerPage;
		m_resultsTotal = query.m_resultsTotal;
	}

	/**
	 * Resets the contents of this PagedQuery as if it were just created.
	 */
	public void reset()
	{
		m_pageNo = 0;
		m_resultsPerPage = 0;
		// -200 marks the total as not set; it is then left out of the XML
		m_resultsTotal = -200;
	}
	
	/**
	 * Gets the page number of this query.
	 *
	 * @return The page number of this query.
	 */
	public int getPageNo()
	{
		return m_pageNo;
	}
	
	/**
	 * Sets the page number of this query.
	 *
	 * @param pageNo The page number of this query.
	 */
	public void setPageNo(int pageNo)
	{
		m_pageNo = pageNo;
	}
	
	/**
	 * Gets the desired number of results per page.
	 *
	 * @return The number of results per page.
	 */
	public int getResultsPerPage()
	{
		return m_resultsPerPage;
	}
	
	/**
	 * Sets the number of results per page.
	 *
	 * @param resultsPerPage The number of results per page.
	 */
	public void setResultsPerPage(int resultsPerPage)
	{
		m_resultsPerPage = resultsPerPage;
	}
	
	/**
	 * Gets the result count, or -200 if it has not been set.
	 *
	 * @return The total number of results for the query.
	 */
	public int getResultsTotal()
	{
		return m_resultsTotal;
	}
	
	/**
	 * Sets the result count. A value of -200 marks the count as not set.
	 *
	 * @param resultsTotal The total number of results for the query.
	 */
	public void setResultsTotal(int resultsTotal)
	{
		m_resultsTotal = resultsTotal;
	}
	
	@Override
	public void createXML(MessagePrinter printer)
	{
		// Page and pagesize are always written, even when zero.
		printer.addParameter("page", m_pageNo);
		printer.addParameter("pagesize", m_resultsPerPage);
		if (m_resultsTotal != -200)
			printer.addParameter("total", m_resultsTotal);
	
		// Subclass data always follows the paging parameters.
		createQueryXML(printer);
	}

	/**
	 * Inserts the derived-class specific query data into an xml-formatted string representation. This is
	 * called only after all of the paged query specific data has been added to the output.
	 *
	 * @param printer The xml message printer.
	 */
	protected abstract void createQueryXML(MessagePrinter printer);

	@Override
	public boolean parseXML(Node node)
	{
		NodeList children = node.getChildNodes();
		for (int i = 0; children != null && i < children.getLength(); i++)
		{
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = n.getNodeName();
				// Tag matching ignores case. Tags that are absent leave the current values in
				// place.
				if (tag.equalsIgnoreCase("page"))
					m_pageNo = Command.getNodeIntValue(n);
				else if (tag.equalsIgnoreCase("pagesize"))
					m_resultsPerPage = Command.getNodeIntValue(n);
				else if (tag.equalsIgnoreCase("total"))
					m_resultsTotal = Command.getNodeIntValue(n);
			}
		}
	
		// The subclass parses the same node, and its result is the overall result; the paging part
		// never fails on its own.
		return parseQueryXML(node);
	}

	/**
	 * Parses the derived-class specific part of the query data.
	 *
	 * @param node The node containing the query data.
	 * @return The result of parsing, returned by parseXML.
	 * @see #parseXML(Node)
	 */
	protected abstract boolean parseQueryXML(Node node);

	@Override
	public Object getKey()
	{
		// The query object itself serves as the key.
		return this;
	}

	@Override
	public abstract PagedQuery clone();
}
