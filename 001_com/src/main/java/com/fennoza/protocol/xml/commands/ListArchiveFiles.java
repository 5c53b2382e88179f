/*
 * Builds and reads the list_archive_files exchange: the request carries optional metadata and a
 * start/end time window, and the reply carries metadata, a digest and salt pair, and one "file"
 * section per file. Files are held in three parallel lists that addFile appends to together, and
 * createReply prints them in lockstep only after checking the lists exist and have equal lengths.
 * parseMessage and parseReply fill the same fields on the receiving side, and reset clears all of
 * them so the instance can be reused.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.TimeStamp;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * By using the command <i>list_archive_files</i>, the client retrieves a
 * list of archive files:
 * <pre>
 * &lt;command id="1" name="list_archive_files"&gt;
 * &lt;/command&gt;
 * </pre>
 * which would return a list of files<br>
 * <pre>
 * &lt;reply id="1" cmd="list_archive_files" return="true"&gt;
 *   &lt;file&gt;
 *     &lt;name&gt;AAA.mxf&lt;/name&gt;
 *     &lt;duration&gt;2000&lt;/duration&gt;
 *     &lt;size&gt;300&lt;/size&gt;
 *   &lt;/file&gt;
 * &lt;/reply&gt;
 * </pre>
 * A start_time and/or end_time parameter may be set to limit the list to
 * a time-interval. A <i>metadata</i> string may be passed along as well.
 */
@PermissionRequired(list=Permission.PermissionType.ARCHIVE_DOWNLOAD)
public class ListArchiveFiles extends Command
{
		
	/**
	 * Optional bounds of the time window; when null the matching parameter is left out of the
	 * request.
	 */
	private TimeStamp m_start_time;
	private TimeStamp m_end_time;
	
	/**
	 * Filled from the reply's "digest" and "salt" elements and written back by createReply;
	 * nothing else in this class reads them.
	 */
	private String m_password_digest;
	private String m_password_salt;
	
	/**
	 * Parallel lists where index i of each list describes the same file; all stay null until the
	 * first addFile call.
	 */
	private List<String> m_file_names;
	private List<Integer> m_file_durations;
	private List<Integer> m_file_sizes;
	private String m_meta_data;
	
	@Override
	protected boolean createMessage(MessagePrinter printer) {
		
		if(m_meta_data != null)
			printer.addParameter("metadata", m_meta_data);
		
		if(m_start_time != null)
			printer.addParameter("start_time",m_start_time.printDateAndTime());
		
		if(m_end_time != null)
			printer.addParameter("end_time",m_end_time.printDateAndTime());
		
		return true;
	}
	
	@Override
	protected boolean createReply(MessagePrinter printer) {
		
		// A reply with no files at all leaves these lists null, so createReply returns false
		// instead of printing an empty file list.
		if(m_file_names==null || m_file_sizes==null || m_file_durations==null)
			return false;
		
		// The length checks guard the lockstep loop below, where a shorter durations or sizes list
		// would make next() throw NoSuchElementException.
		if(m_file_names.size()!=m_file_sizes.size())
			return false;
		
		if(m_file_names.size()!=m_file_durations.size())
			return false;
		
		printer.addParameter("metadata", m_meta_data);
		printer.addParameter("digest",m_password_digest);
		printer.addParameter("salt",m_password_salt);
		
		Iterator<String> name_it = m_file_names.iterator();
		Iterator<Integer> dur_it = m_file_durations.iterator();
		Iterator<Integer> size_it = m_file_sizes.iterator();
		
		// The names iterator drives the loop; the checks above ensure the duration and size
		// iterators always have a matching element.
		while(name_it.hasNext()) {
			printer.addOpenSection("file");
				printer.addParameter("name", name_it.next());
				printer.addParameter("duration", dur_it.next().intValue());
				printer.addParameter("size", size_it.next().intValue());
			printer.addCloseSection("file");
		}
		
		return true;
	}

	@Override
	public String getCommandName() {
		return "list_archive_files";
	}

	@Override
	public String getMessagePurpose() {
		return "Retrieving the required list of archive files";
	}

	@Override
    /**
     * The command takes the following named parameters:<br>
     * start_time<br>
     * end_time<br>
     * metadata
     */
	public void parseMessage(MessageParser parser) throws ParseException {
		
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		
		for(int i=0;items!=null&&i<items.getLength();i++) {
			
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			// Text that fails to parse as date and time leaves the earlier value, or null, in
			// place instead of failing the message.
			if(tag.equals("start_time")) {
				TimeStamp ts = new TimeStamp();
				if(ts.parseDateAndTime(parser.getTextValue(node)))
					m_start_time = ts;
			} 
            else if(tag.equals("end_time")) {
            	TimeStamp ts = new TimeStamp();
				if(ts.parseDateAndTime(parser.getTextValue(node)))
					m_end_time = ts;
            }
			else if(tag.equals("metadata")) {
				m_meta_data = parser.getTextValue(node);
			}
			
		}
	}

	@Override
    /**
     * Parses a list of file recording nodes and adds all files to m_file_names
     */
	public void parseReply(MessageParser parser) throws ParseException {
		
		NodeList items = parser.getChildNodes(parser.getReplyContent());
		
		for(int i=0;items!=null&&i<items.getLength();i++) {
			
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			// Each "file" node appends one entry, so several nodes build the list in document
			// order; unknown tags are ignored.
			if(tag.equals("file"))
				parseFileNode(parser,node);
			else if(tag.equals("digest"))
				m_password_digest=parser.getTextValue(node);
			else if(tag.equals("salt"))
				m_password_salt=parser.getTextValue(node);
			else if(tag.equals("metadata"))
				m_meta_data = parser.getTextValue(node);
			
		}
	}
	
	/**
	 * Parses a {@link org.w3c.dom.Node} containing values representing a file.
	 * @param parser the xml parser interface
	 * @param contents the file description node
	 * @exception ParseException if the node could not be parsed
	 */
	private void parseFileNode(MessageParser parser, Node contents) throws ParseException {
		NodeList items = parser.getChildNodes(contents);
		
		String name = null;
		// The value -1 marks a field as not seen, so a node that lacks any of name, duration or
		// size is skipped, and so is one whose duration or size text gives -1.
		int duration = -1;
		int size = -1;
		
		for(int i=0;i<items.getLength();i++) {
			Node node = items.item(i);
			
			// Only element children are read, so whitespace text nodes between the tags are
			// ignored.
			if(node.getNodeType() == Node.ELEMENT_NODE) {	
				String tag = node.getNodeName();

				if(tag.equals("name"))
					name = parser.getTextValue(node);
				else if(tag.equals("duration"))
					duration = parseInt(parser.getTextValue(node));
				else if(tag.equals("size"))
					size = parseInt(parser.getTextValue(node));
			}
		}
		
		if(name == null || size == -1 || duration == -1)
			return;
		
		addFile(name, duration, size);
	}

	@Override
	public void reset() {
		m_start_time = null;
		m_end_time = null;
		m_file_names = null;
		m_file_durations = null;
		m_file_sizes = null;
		m_meta_data = null;
		m_password_digest = null;
		m_password_salt = null;
	}
	
	/**
	 * Creates each list on first use and appends to all three, so after two calls every list holds
	 * two entries at matching indexes.
	 */
	public void addFile(String name, int duration, int size) {
		if(m_file_names == null) 
			m_file_names = new LinkedList<String>();
        
		if(m_file_durations == null)
			m_file_durations = new LinkedList<Integer>();
		
		if(m_file_sizes == null)
			m_file_sizes = new LinkedList<Integer>();
		
		m_file_names.add(name);
		m_file_durations.add(duration);
		m_file_sizes.add(size);
	}

	public TimeStamp getStartTime() {
		return m_start_time;
	}

	public TimeStamp getEndTime() {
		return m_end_time;
	}

	public List<String> getFileNames() {
		return m_file_names;
	}

	public List<Integer> getFileDurations() {
		return m_file_durations;
	}

	public List<Integer> getFileSizes() {
		return m_file_sizes;
	}

	public String getMetaData() {
		return m_meta_data;
	}

	public void setMetaData(String m_meta_data) {
		this.m_meta_data = m_meta_data;
	}
	
}
