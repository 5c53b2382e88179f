package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Deletes an archive bookmark (or set of bookmarks).
 * 
 */
@PermissionRequired(list = Permission.PermissionType.ARCHIVE_BOOKMARK)
public class DeleteArchiveBookmark extends Command {

    /**
     * Constructor.
     */
    public DeleteArchiveBookmark() {
        super();
    }

    /**
     * Selects the bookmarks to delete. It is written by createMessage and filled by parseMessage.
     */
    private ArchiveBookmarkInfo m_bookmarkInfo;

    /**
     * Number of bookmarks the reply reports as deleted; zero after reset.
     */
    private int m_deletedCount;

    /**
     * Reset the internal values.
     */
    public void reset() {
        m_bookmarkInfo = new ArchiveBookmarkInfo();

        m_deletedCount = 0;
    }

    /**
     * Retrieves the purpose of the message to be used in error responses.
     * This should be a short phrase beginning with a capital letter.
     * 
     * @return Short sentence describing the purpose of the message.
     */
    public String getMessagePurpose() {
        return "Deleting bookmarks";
    }

    /**
     * Retrieves a string representation of the command.
     * 
     * @return Command that identifies the actual command name.
     */
    public String getCommandName() {
        return "delete_archive_bookmark";
    }

    /**
     * Creates the reply section to the message.
     * 
     * @param printer A printer used to create the data.
     * 
     * @return True if successful and false otherwise.
     */
    protected boolean createReply(MessagePrinter printer) {
        printer.addParameter("deleted", m_deletedCount);
        return true;
    }

    /**
     * Creates the message section of the message.
     * 
     * @param printer A printer used to create the data.
     * 
     * @return True if successful and false otherwise.
     */
    protected boolean createMessage(MessagePrinter printer) {
        // Requires m_bookmarkInfo to be non-null, so setBookmarkInfo(null) before sending makes
        // this call throw.
        m_bookmarkInfo.createXML(printer);
        return true;
    }

    /**
     * Parses the reply section from a received message.
     * 
     * @param parser A parser used to assist in decoding a protocol buffer.
     * 
     * @throws ParseException Failed to parse data.
     */

    public void parseReply(MessageParser parser) throws ParseException {
        // There is no reset here, so a reply without a "deleted" element keeps the earlier count.
        // The tag match ignores case, and the last match wins.
        NodeList items = parser.getChildNodes(parser.getReplyContent());
        for (int i = 0; items != null && i < items.getLength(); i++) {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if (tag.equalsIgnoreCase("deleted"))
                m_deletedCount = getNodeIntValue(node);
        }
    }

    /**
     * Parses the message section from a received message.
     * 
     * @param parser A parser used to assist in decoding a protocol buffer.
     * 
     * @throws ParseException Failed to parse data.
     */

    public void parseMessage(MessageParser parser) throws ParseException {
        // Uses a new object so that values from an earlier message cannot carry over when the
        // incoming XML omits them.
        m_bookmarkInfo = new ArchiveBookmarkInfo();
        m_bookmarkInfo.parseXML(parser.getMessageContent());
    }

    public ArchiveBookmarkInfo getBookmarkInfo() {
        return m_bookmarkInfo;
    }

    public void setBookmarkInfo(ArchiveBookmarkInfo bmInfo) {
        m_bookmarkInfo = bmInfo;
    }

    public int getDeletedCount() {
        return m_deletedCount;
    }

    public void setDeletedCount(int deleted) {
        m_deletedCount = deleted;
    }
}
