/*
 * Carries an archive bookmark between peers. The message is the bookmark serialized by
 * ArchiveBookmarkInfo itself, and the reply carries only the bookmark's index under idx.
 * parseMessage replaces the bookmark with a fresh one filled from the message content. parseReply
 * keeps any existing bookmark and only sets its id, so a sender that called setBookmarkInfo gets
 * the index back in that same object.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@PermissionRequired (list = Permission.PermissionType.ARCHIVE_BOOKMARK)
public class AddArchiveBookmark extends Command
{
    private ArchiveBookmarkInfo m_bookmarkInfo = null;
    
    @Override
    public void reset()
    {
        // reset leaves an empty bookmark instead of null, unlike the field's initial value. This
        // means createReply can read an id right after reset.
        m_bookmarkInfo = new ArchiveBookmarkInfo();
    }

    @Override
    public String getMessagePurpose()
    {
        return "Adding bookmark to Remote Archive";
    }

    @Override
    public String getCommandName()
    {
        return "add_archive_bookmark";
    }

    @Override
    protected boolean createReply(MessagePrinter printer)
    {
        printer.addParameter("idx", m_bookmarkInfo.getId());
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        m_bookmarkInfo.createXML(printer);
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException
    {
        if (m_bookmarkInfo == null)
            m_bookmarkInfo = new ArchiveBookmarkInfo();
                
        NodeList nlst = parser.getChildNodes(parser.getReplyContent());
        for (int i=0; nlst!=null && i<nlst.getLength(); i++) {
            Node node = nlst.item(i);
            String elm = node.getNodeName();
            // The tag match ignores case, so IDX or Idx also set the id. Every matching child
            // overwrites it, so the last one wins.
            if (elm.equalsIgnoreCase("idx"))
            {
                m_bookmarkInfo.setId(Command.getNodeIntValue(node));
            }
        }
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        m_bookmarkInfo = new ArchiveBookmarkInfo();
        m_bookmarkInfo.parseXML(parser.getMessageContent());
    }
    
    public ArchiveBookmarkInfo getBookmarkInfo()
    {
        return m_bookmarkInfo;
    }

    public void setBookmarkInfo(ArchiveBookmarkInfo bmInfo)
    {
        m_bookmarkInfo = bmInfo;
    }
}
