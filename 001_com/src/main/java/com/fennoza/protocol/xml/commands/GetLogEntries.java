/*
 * Sends a PagedQuery for log entries, laid out the same way in message and reply: the query sits
 * in a query section whose type attribute is the query's simple class name. Parsing looks for a
 * query element among the content's children, loads the class of that name from the domain package
 * by reflection, creates it with its no-argument constructor and lets it parse the element. A
 * failure in that lookup is logged as a warning and ends parsing. The earlier query then stays in
 * place, because neither parse method resets it.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.domain.PagedQuery;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetLogEntries extends Command
{
    /**
     * Joined with the type attribute, so a type of Foo resolves to
     * com.fennoza.protocol.domain.Foo.
     */
    private static final String QUERY_SEARCH_PATH = "com.fennoza.protocol.domain.";
    private PagedQuery m_query;

    protected boolean createMessage( MessagePrinter printer )
    {
        // Without a query nothing is written and false is returned; createReply passes that same
        // result on.
        if (m_query == null)
            return false;

        // Only the simple name is sent, so on parsing only top-level classes directly in
        // com.fennoza.protocol.domain can be recreated. A nested class fails because its simple name
        // lacks the outer class.
        String queryType = m_query.getClass().getSimpleName();
        Map<String, String> attrs = new Hashtable<String, String>();
        attrs.put("type", queryType);

        printer.addOpenSection("query", attrs, false);
        m_query.createXML(printer);
        printer.addCloseSection("query");
        return true;
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        // Message and reply share one layout, which is why both parse methods can use the same
        // parseQuery.
        return createMessage(printer);
    }

    public String getCommandName()
    {
        return "get_log_entries";
    }

    public String getMessagePurpose()
    {
        return "Retrieving log entries";
    }

    @Override
    public void parseMessage( MessageParser parser ) throws ParseException
    {
        Node node = parser.getMessageContent();
        parseQuery(node);
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        Node node = parser.getReplyContent();
        parseQuery(node);
    }

    private void parseQuery(Node node)
    {
        NodeList items = node.getChildNodes();
        for (int i = 0; (items != null) && (i < items.getLength()); i++) {
            Node n = items.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String tag = n.getNodeName();
                if (tag.equalsIgnoreCase("query")) {
                    NamedNodeMap attribNodes = n.getAttributes();
                    Node attribNode = attribNodes.getNamedItem("type");
                    String queryType = getNodeStringValue(attribNode);

                    // The query type names a PagedQuery class in the domain package
                    String fullQueryType = QUERY_SEARCH_PATH + queryType;
                    try
                    {
                        Class<?> c = Class.forName(fullQueryType);
                        // asSubclass throws ClassCastException when the named class is not a
                        // PagedQuery. newInstance fails for abstract classes or classes without an
                        // accessible no-argument constructor. Both land in the catch below.
                        Class<? extends PagedQuery> cQuery = c.asSubclass(PagedQuery.class);
                        m_query = cQuery.newInstance();
                    }
                    catch ( Exception ex )
                    {
                        Slf4jLoggerManager.getSystemLogger().warn( "Failed to initialise PagedQuery class for a GetLogEntries query." + ex.getMessage() );
                        // Returning stops the scan, so query elements after a failed one are not
                        // tried.
                        return;
                    }

                    // Each successful query element replaces m_query, so when there are several,
                    // the last one is kept.
                    m_query.parseXML(n);
                }
            }
        }
    }

    public void reset() {
        m_query = null;
    }

    public PagedQuery getLogQuery()
    {
        return m_query;
    }

    public void setLogQuery(PagedQuery logQuery)
    {
        m_query = logQuery;
    }
}
