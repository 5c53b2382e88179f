/*
 * Describes one camera input (name, type, id, three flags held as ints, PTZ capabilities and
 * optional presets) and converts it to and from an input XML element. Ints default to -200 and
 * strings to null to mean unset, and assign and merge rely on that. assign overwrites each field
 * the other object has set, while merge fills only fields still unset here. parseXML requires an
 * id attribute and reports through its return value whether the object was filled, and createXML
 * writes the id as an attribute and the rest as child parameters.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CameraInputData implements Serializable {
	public String		name = null;
	public String		type = null;
	public int			id = -200;
	public int			enabled = -200;
	public int			ptz_enabled = -200;
	public int			virtual_input = -200;
	public String		ptz_capabilities = null;
	public CameraPresetData	presets = null;
	
	public CameraInputData() {
	}
	public CameraInputData( int id ) {
		this.id = id;
	}
	public CameraInputData( String name,
							String type,
							int id,
							boolean enabled,
							boolean ptz_enabled,
							boolean virtual,
							String ptz_capabilities ) {
		this.name = name;
		this.type = type;
		this.id = id;
		// Booleans are stored as 1 or 0 so they share the int form used by the -200 marker and by
		// addParameterAsBool.
		this.enabled = enabled ? 1 : 0;
		this.ptz_enabled = ptz_enabled ? 1 : 0;
		virtual_input = virtual ? 1: 0;
		this.ptz_capabilities = ptz_capabilities;
	}
	public CameraInputData( String name,
			String type,
			int id,
			int enabled,
			int ptz_enabled,
			int virtual,
			String ptz_capabilities ) {
		this.name = name;
		this.type = type;
		this.id = id;
		this.enabled = enabled;
		this.ptz_enabled = ptz_enabled;
		virtual_input = virtual;
		this.ptz_capabilities = ptz_capabilities;
	}
	/**
	 * Copies each field the other input has set. Presets are copied through CameraPresetData's
	 * copy constructor when none exist here, and merged with assign otherwise.
	 */
	public void assign( CameraInputData new_cid ) {
		if( new_cid.name != null ) name = new_cid.name;
		if( new_cid.type != null ) type = new_cid.type;
		if( new_cid.id != -200 ) id = new_cid.id;
		if( new_cid.enabled != -200 ) enabled = new_cid.enabled;
		if( new_cid.ptz_enabled != -200 ) ptz_enabled = new_cid.ptz_enabled;
		if( new_cid.virtual_input != -200 ) virtual_input = new_cid.virtual_input;
		if( new_cid.ptz_capabilities != null ) ptz_capabilities = new_cid.ptz_capabilities;
		if( new_cid.presets != null ) {
			if( presets == null) {
				presets = new CameraPresetData( new_cid.presets );
			} else {
				presets.assign( new_cid.presets );
			}
		}
	}
	/**
	 * Fills only fields still unset here, keeping any values already present. When no presets
	 * exist here, the other input's presets object is taken by reference.
	 */
	public void merge( CameraInputData new_cid ) {
		if( name == null ) name = new_cid.name;
		if( type == null ) type = new_cid.type;
		if( id == -200 ) id = new_cid.id;
		if( enabled == -200 ) enabled = new_cid.enabled;
		if( ptz_enabled == -200 ) ptz_enabled = new_cid.ptz_enabled;
		if( virtual_input == -200 ) virtual_input = new_cid.virtual_input;
		if( ptz_capabilities == null ) ptz_capabilities = new_cid.ptz_capabilities;
		if( presets == null ) {
			if( presets == null) {
				presets = new_cid.presets;
			} else {
				presets.merge( new_cid.presets );
			}
		}
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object o ) {
		// instanceof is false for null, so comparing with null returns false.
		if( !( o instanceof CameraInputData )) return false;
		CameraInputData		d = ( CameraInputData )o;
		
		return( id == d.id && enabled == d.enabled && ptz_enabled == d.ptz_enabled && virtual_input == d.virtual_input &&
				equals( name, d.name ) &&
				equals( type, d.type ) &&
				equals( ptz_capabilities, d.ptz_capabilities ) &&
				equals( presets, d.presets ));
	}
	private boolean equals( Object obj1, Object obj2 ) {
		if( obj1 == null && obj2 == null ) return true;
		if( obj1 == null || obj2 == null ) return false;
		
		return obj1.equals( obj2 );
	}
	public void createXML( MessagePrinter printer ) {
		HashMap<String,String>		attribs = new HashMap<String,String>();
		
		attribs.put( "id", String.valueOf( id ));
		printer.addOpenSection( "input", attribs, false );
		printer.addParameter( "name", name );
		printer.addParameter( "type", type );
		printer.addParameterAsBool( "enabled", enabled );
		printer.addParameterAsBool( "ptz_enabled", ptz_enabled );
		printer.addParameterAsBool( "virtual_input", virtual_input );
		printer.addParameter( "ptz_capabilities", ptz_capabilities );
		// Presets are written only when ptz_enabled is exactly 1, so inputs with PTZ off or unset
		// carry no presets element.
		if( presets != null && ptz_enabled == 1 ) {
			presets.createXML( printer );
		}
		printer.addCloseSection( "input" );
	}
	/**
	 * The id comes from the id attribute via Command.parseInt. Without that attribute no child is
	 * read, false is returned and the object is left unchanged.
	 */
	public boolean parseXML( Node node ) {
		int				id = -200, enabled = -200, ptz_enabled = -200;
		String			name = null, type = null;
		CameraPresetData	cpd = null;
		NamedNodeMap	attribs = node.getAttributes();
		Node			id_node = attribs.getNamedItem( "id" );
		
		if( id_node != null && id_node.getNodeName().equals( "id" )) {
			id = Command.parseInt( id_node.getNodeValue());
			
			NodeList	items = node.getChildNodes();
			for( int i = 0; i < items.getLength(); i++ ) {
				Node	n = items.item( i );
		
				if( node.getNodeType() == Node.ELEMENT_NODE ) {
					if( n.getNodeName().equals( "name" )) {
						name = Command.getNodeStringValue( n );
					} else if( n.getNodeName().equals( "type" )) {
						type = Command.getNodeStringValue( n );
					} else if( n.getNodeName().equals( "enabled" )) {
						enabled = Command.parseBoolean( Command.getNodeStringValue( n ));
					} else if( n.getNodeName().equals( "ptz_enabled" )) {
						ptz_enabled = Command.parseBoolean( Command.getNodeStringValue( n ));
					} else if( n.getNodeName().equals( "virtual_input" )) {
						virtual_input = Command.parseBoolean( Command.getNodeStringValue( n ));
					} else if( n.getNodeName().equals( "ptz_capabilities" )) {
						ptz_capabilities = Command.getNodeStringValue( n );
					} else if( n.getNodeName().equals( "presets" )) {
						cpd = new CameraPresetData();
						if( cpd.parseXML( n ) == false ) {
							cpd = null;
						}
					}
				}
			}
		}
		// Fields are stored only when an id was found, and an id parsing to -200 counts as
		// missing. Name, type, enabled, ptz_enabled and presets absent from the element are set to
		// null or -200 here.
		if( id != -200 ) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.enabled = enabled;
			this.ptz_enabled = ptz_enabled;
			this.virtual_input = virtual_input;
			this.ptz_capabilities = ptz_capabilities;
			this.presets = cpd;
			return true;
		}
		return false;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		MessagePrinter	mp = new MessagePrinter();
		
		createXML( mp );
		
		return mp.getMessage();
	}
}
