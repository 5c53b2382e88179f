/*
 * Holds a latitude/longitude pair that is read from and written to one comma-separated location
 * parameter. parseXML fills the coordinates from a child element, and createXML writes them back
 * with at most six decimals.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EncoderLocation implements Data {
	
	
	private double m_latitude = 0.0;
	private double m_longitude = 0.0;
	private long   m_time = 0;
	
	/////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean parseXML(Node node) {
		// ASSUME NODE IS AT THE NODE WE ARE INTERESTED IN
		NodeList items = node.getChildNodes();
		// Only the direct children of the given node are scanned. If there is no location tag, the
		// coordinates stay unchanged and the method still returns true.
		for (int i=0; i<items.getLength(); ++i) {
			Node n = items.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String tag = n.getNodeName();
				if (tag.equalsIgnoreCase("location")) {
					String loc = Command.getNodeStringValue(n);
					String[] coords = loc.split(",");
					// Text that does not split into exactly two parts, such as "51.5", is skipped
					// without error. The text "51.5,-0.12" gives latitude 51.5 and longitude
					// -0.12.
					if (coords != null && coords.length == 2) {
						try {
							m_latitude = Double.parseDouble(coords[0]);
							m_longitude = Double.parseDouble(coords[1]);
						}
						catch(NumberFormatException nfe) {
							// If only the longitude fails to parse, the latitude has already been
							// overwritten.
							return false;
						}
						
					}
				}
			}
		}
		
		return true;
	}

	/////////////////////////////////////////////////////////////////////////
	
	@Override
	public void createXML(MessagePrinter printer) {
		// Locale.ROOT keeps the decimal separator a dot, so the comma between the coordinates
		// stays unambiguous; -0.1234567 prints as -0.123457.
		DecimalFormat df = new DecimalFormat("###.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
		printer.addParameter("location", df.format(m_latitude)+","+df.format(m_longitude));
	}
	
	/////////////////////////////////////////////////////////////////////////

	@Override
	public Object getKey() {
		// There is no key for an encoder location object
		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////

	@Override
	public Data clone() {
		EncoderLocation e = new EncoderLocation();
		e.m_latitude = m_latitude;
		e.m_longitude = m_longitude;
		return e;
	}

}
