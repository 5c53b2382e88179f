/*
 * Loads an XML file into an ordered map of Data entries and writes that map back to the same file.
 * Subclasses decide which version attributes are accepted through versionCheck and which Data type
 * stands for each child element through createData. load must succeed in setting the file name
 * before save can write anything. Afterwards the protected accessors read and change the map that
 * save serialises.
 */
package com.fennoza.protocol.configuration;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.data.Data;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.CharArrayReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class XMLConfigFile
{
	// fields
	protected String m_file_name = null;
	protected String m_collection_name = null;
	protected String m_version = null;
	
	/**
	 * Keeps insertion order, so save writes entries in load or add order. Putting an existing key
	 * again replaces its value but keeps its first position.
	 */
	protected LinkedHashMap<Object,Data> m_data_entries = new LinkedHashMap<Object,Data>();	
	
	// constructor
	public XMLConfigFile(String collection_name)
	{
		m_collection_name = collection_name;
	}
	
	// public methods
	public synchronized boolean load(String filename)
	{
		if (filename == null) { return false; }
		
		// The path is recorded before any read. A later save targets this file even when the rest
		// of load fails.
		m_file_name = filename;
		
		// The map is cleared first, so a failed load leaves no entries from an earlier file.
		m_data_entries.clear();
		
	    // read in file
	    String txt = null;
	    
	    try (FileInputStream fis = new FileInputStream(filename))
	    {
	    	// The whole file is read in one call sized by available(). A read that returns fewer
	    	// bytes makes load return false. The bytes are decoded with the platform default
	    	// charset.
	    	int size = fis.available();
	    	byte buff[] = new byte[size];
	    	int read = fis.read(buff);
	    	if (read != size) { return false; }
	    	
	    	txt = new String(buff);
	    }
	    catch (IOException e)
	    {
	    	Slf4jLoggerManager.getSystemLogger().warn("Caught IOException when reading: " + filename + " for config file: " + m_collection_name);
	    	return false;
	    }
	    
	    // parse XML
	    CharArrayReader input = new CharArrayReader(txt.toCharArray());
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder parser = null;
	    
	    try
	    {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			parser = factory.newDocumentBuilder();
		}
	    catch (ParserConfigurationException e) { throw new RuntimeException(e); }
	    
	    Document xml_document;
	    
	    try
	    {
	    	xml_document = parser.parse(new InputSource(input));	
	    }
	    catch (SAXException e) { return false; }
	    catch (IOException e) { return false; }
	    
	    // process XML
        Element root = xml_document.getDocumentElement();
        // DOM getAttribute returns an empty string, not null, when the attribute is absent. So
        // versionCheck is still called, with "", for files without a version.
        m_version = root.getAttribute("version");

        if ((m_version != null) && (!versionCheck(m_version)))
        {
        	// unsupported version
        	return false;
        }
        
        // parse config file
        return parseXML(xml_document);
	}

	protected abstract boolean versionCheck(String version);
	
	/**
	 * A document node recurses into its children, which reaches the root element. For an element,
	 * only its direct element children become entries; anything nested deeper is left to each
	 * Data's own parseXML. Always returns true for a non-null node, even when no entry was added.
	 */
	protected boolean parseXML(Node node)
	{
		if (node == null) { return false; }
        
		// get node type
        int type = node.getNodeType();
        
        // process
        if (type == Node.DOCUMENT_NODE) {
          NodeList children = node.getChildNodes();
          for (int i = 0; i < children.getLength(); i++) {
            parseXML(children.item(i));
          }
        }
        else if (type == Node.ELEMENT_NODE) 
        {
			NodeList children = node.getChildNodes(); 
			
			for (int i = 0; (children != null) && (i < children.getLength()); i++) 
			{
				Node n = children.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) 
				{
					Data data = createData(n);
					
					// A child is skipped when createData returns null or parsing it fails. A
					// repeated key overwrites the earlier entry.
					if ((data != null) && (data.parseXML(n)))
					{
						m_data_entries.put(data.getKey(), data);
					}
				}
			}
        }
        
        return true;
	}
	
	protected abstract Data createData(Node node);
	
	public synchronized void setVersion(String version)
	{
		m_version = version;
	}
	
	public synchronized boolean save()
	{
		// m_file_name stays null until load is called with a non-null name, so save before load
		// returns false.
		if ((m_collection_name == null) || (m_data_entries == null) || (m_file_name == null)) { return false; }

		// generate XML
		MessagePrinter printer = new MessagePrinter();
		Map<String,String> version_attrib = null;
		if (m_version != null)
		{
			version_attrib = new HashMap<String,String>();
			version_attrib.put("version", m_version);
		}
		
		// The collection name becomes the root element, with a version attribute only when
		// m_version is set.
		printer.addOpenSection(m_collection_name, version_attrib, false);
		
		Iterator it = m_data_entries.keySet().iterator();
		while (it.hasNext())
		{
			Data data = m_data_entries.get(it.next());
			data.createXML(printer);
		}
		
		printer.addCloseSection(m_collection_name);

		// write to file
	    try
	    {
	    	long start = System.currentTimeMillis();
	    	// The file is overwritten in full. On an IOException, save logs a warning and returns
	    	// false.
	    	FileWriter writer = new FileWriter(m_file_name);
	    	writer.write(printer.getMessage());
	    	writer.close();
	    	long end = System.currentTimeMillis();
	    	
	    	Slf4jLoggerManager.getSystemLogger().debug("Took " + (end-start) + " ms to write " + m_collection_name + " config file");
	    	return true;
	    }
	    catch (IOException ioe)
	    {
	    	Slf4jLoggerManager.getSystemLogger().warn("Failed to write " + m_collection_name + " config file, IOException: " + ioe.getMessage());
	    	return false;
	    }
	}
	
	// protected methods
	protected Data getEntry(Object key)
	{
		return m_data_entries.get(key);
	}
	
	protected void addEntry(Object key, Data data)
	{
		m_data_entries.put(key, data);
	}
	
	protected void removeEntry(Object key)
	{
		m_data_entries.remove(key);
	}
	
	protected LinkedList<Data> getEntries()
	{
		// Builds the list in map order from each entry's clone() rather than from the stored
		// objects.
		LinkedList<Data> l = new LinkedList<Data>();
		Iterator it = m_data_entries.keySet().iterator();
		while (it.hasNext())
		{
			Data data = m_data_entries.get(it.next());
			l.add(data.clone());
		}
		
		return l;
	}
}
