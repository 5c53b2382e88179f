package com.fennoza.protocol.domain;

import com.fennoza.protocol.configuration.XMLConfigFile;
import com.fennoza.protocol.xml.data.Data;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * Simple manager of all archive bookmarks.
 */
public class ArchiveBookmarkManager extends XMLConfigFile
{

	public ArchiveBookmarkManager()
	{
		// Passes "archive_bookmarks" to XMLConfigFile.
		super("archive_bookmarks");
	}
	
	/**
	 * Get all the archive bookmarks that the user has saved.
	 * 
	 * @return A list containing clones of the current bookmarks, or an empty list
	 * if there are none.
	 */
	public LinkedList<ArchiveBookmark> getBookmarks()
	{
		// Returns copies, so replacing fields does not touch stored entries. Extra fields are
		// still shared.
		LinkedList<ArchiveBookmark> l = new LinkedList<ArchiveBookmark>();
		
		for(Iterator it = m_data_entries.keySet().iterator(); it.hasNext();)
		{
			ArchiveBookmark data = (ArchiveBookmark)m_data_entries.get(it.next());
			l.add(data.clone());			
		}
		
		return l;
	}
	
	/**
	 * Get the bookmark with the given index. 
	 * @param idx the index of the bookmark
	 * @return A clone of the bookmark, or null if it does not exist
	 */
	public ArchiveBookmark getBookmark(int idx)
	{
		ArchiveBookmark ab = (ArchiveBookmark) getEntry(new Integer(idx));
				
		if(ab == null)
		{
			return null;
		}
		else
		{
			return new ArchiveBookmark(ab);
		}
	}
	
	/**
	 * Add a bookmark with the given name, description, and time.
	 * @param name
	 * @param desc
	 * @param time
	 * @return the index of the newly created bookmark, or -1 on failure.
	 */
	public int addBookmark(String name, String desc, long time)
	{
		int idx = -1;
		
		// Takes the lowest unused index from 0. With entries 0, 1 and 3, the new bookmark gets 2.
		// The autoboxed Integer matches the key type from ArchiveBookmark.getKey.
		for (int i=0; idx == -1 && i < Integer.MAX_VALUE; ++i)
		{
			if (!m_data_entries.containsKey(i))
			{
				idx = i;
			}
		}
		
		if (idx != -1)
		{
			ArchiveBookmarkInfo bookmarkInfo = new ArchiveBookmarkInfo(idx, name, desc, time);
			ArchiveBookmark ab = new ArchiveBookmark(bookmarkInfo);
			// The key equals idx, since ArchiveBookmark.getKey returns the bookmark id.
			addEntry(ab.getKey(), ab);
		}
		return idx;
	}
	
	
	public boolean containsEntry(int idx)
	{
		return m_data_entries.containsKey(idx);
	}
	

	/**
	 * @param idx The index of the bookmark to delete
	 */
	public void deleteBookmark(int idx)
	{
		removeEntry(new Integer(idx));
	}
	
	protected boolean versionCheck(String version)
	{
		// Any file version is accepted.
		return true;
	}
	
	protected Data createData(Node node)
	{
		// Case-sensitive, unlike the element parsing elsewhere. Any other element yields null.
		if(node.getNodeName().equals("archive_bookmark"))
		{
			return new ArchiveBookmark();
		}
		
		return null;
	}
}
