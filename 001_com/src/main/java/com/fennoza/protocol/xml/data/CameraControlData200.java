/*
 * Holds one camera's settings in a flat form (type, one comma-joined inputs string, a preset count
 * and a list of preset names keyed by id) and moves them to and from XML through MessagePrinter
 * and MessageParser. parseXML is called once per child element and fills only the field that
 * element names. Preset blocks go through handlePresetNames and handlePreset into addPresetName.
 * set replaces fields from another camera record, while assign overlays only the fields the source
 * has filled. Both accept this class or CameraControlData201, folding the latter's per-input map
 * down to input 0 and a joined names string.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CameraControlData200 extends CameraControlData {
	public String					camera_type = null;
	public String					camera_inputs = null;
	/**
	 * The value -200 marks the count as unset; assign skips a source holding it and createXML
	 * leaves it out.
	 */
	public int						number_of_presets = -200;
	/**
	 * Entries stay unique by id because every insertion goes through addPresetName.
	 */
	public ArrayList<CameraPresetData200>	camera_presets = null;
	

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj ) {
		if( obj == null ) return false;
		if( !( obj instanceof CameraControlData200 )) return false;
		
		CameraControlData200		ccd = ( CameraControlData200 )obj;
		
		// Each field is compared through the null-tolerant helper below, and the preset lists
		// through ArrayList.equals, which compares element by element in order.
		return( equals( camera_type, ccd.camera_type ) && equals( camera_inputs, ccd.camera_inputs ) &&
				number_of_presets == ccd.number_of_presets && equals( camera_presets, ccd.camera_presets ));
	}
	/**
	 * Two nulls count as equal, exactly one null as unequal; otherwise obj1's own equals decides.
	 */
	private boolean equals( Object obj1, Object obj2 ) {
		if( obj1 == null && obj2 == null ) return true;
		if( obj1 == null || obj2 == null ) return false;
		
		return obj1.equals( obj2 );
	}

	/**
	 * Creates the list on first use. If an entry with the same id exists, only its name is
	 * replaced and the method returns. Otherwise a new entry is appended. Example: with
	 * [(1,"Door")], addPresetName(1,"Gate") gives [(1,"Gate")], and addPresetName(2,"Yard") then
	 * gives two entries.
	 */
	public void addPresetName( int id, String preset_name ) {
		if( camera_presets == null ) {
			camera_presets = new ArrayList<CameraPresetData200>();
		}
		for( CameraPresetData200 cpd: camera_presets ) {
			if( cpd.id == id ) {
				cpd.name = preset_name;
				return;
			}
		}
		camera_presets.add( new CameraPresetData200( id, preset_name ));
	}
		
	/**
	 * The update flag does not change what is written here.
	 */
	public void createXML( MessagePrinter printer, boolean update ) {
		printer.addParameter( "camera_type", camera_type );
		printer.addParameter( "camera_inputs", camera_inputs );
		// Only a positive count is written, so both zero and the -200 marker produce no element.
		if( number_of_presets > 0 ) {
			printer.addParameter( "number_of_presets", number_of_presets );
		}
		// The preset_names section is emitted only when at least one preset exists, so no empty
		// wrapper is written.
		if( camera_presets != null && camera_presets.size() > 0 ) {
			printer.addOpenSection( "preset_names" );
			for( Iterator it = camera_presets.iterator(); it.hasNext(); ) {
				CameraPresetData200		cpd = ( CameraPresetData200 )it.next();
				printer.addOpenSection( "preset" );
				printer.addParameter( "name", cpd.name );
				printer.addParameter( "id", cpd.id );
				printer.addCloseSection( "preset" );
			}
			printer.addCloseSection( "preset_names" );
		}
	}

	/**
	 * Tags not listed here are ignored rather than rejected.
	 */
	public void parseXML( MessageParser parser, Node node ) throws ParseException {
		String			tag = node.getNodeName();
		
		if( tag.equals( "camera_type" )) {
			camera_type = parser.getTextValue( node );
		} else if( tag.equals( "camera_inputs" )) {
			camera_inputs = parser.getTextValue( node );
		} else if( tag.equals( "number_of_presets" )) {
			number_of_presets = Command.parseInt( parser.getTextValue( node ));
		} else if( tag.equals( "preset_names" )) {
			handlePresetNames( parser, node );
		}
	}
	/**
	 * Non-element children such as whitespace text are skipped, but any element other than preset
	 * aborts the whole parse.
	 */
	private void handlePresetNames( MessageParser parser, Node contents ) throws ParseException {
		NodeList			items = parser.getChildNodes( contents );
		
		for( int i = 0; i < items.getLength(); i++ ) {
			Node		node = items.item( i );
			
			if( node.getNodeType() == Node.ELEMENT_NODE ) {
				if( !node.getNodeName().equals( "preset" )) {
					throw new ParseException( "Invalid XML in preset names list" );
				} else {
					handlePreset( parser, node );
				}
			}
		}
	}
	/**
	 * id starts at the -200 marker, so a block without an id element, or whose id parses to -200,
	 * is rejected below.
	 */
	private void handlePreset( MessageParser parser, Node contents ) throws ParseException {
		NodeList		items = parser.getChildNodes( contents );
		int				id = -200;
		String			name = null;
		
		for( int i = 0; i < items.getLength(); i++ ) {
			Node		node = items.item( i );
			
			if( node.getNodeType() == Node.ELEMENT_NODE ) {
				if( node.getNodeName().equals( "name" )) {
					name = parser.getTextValue( node );
				} if( node.getNodeName().equals( "id" )) {
					id = Command.parseInt( parser.getTextValue( node ));
				}
			}
		}
		if( name == null || id == -200 ) {
			throw new ParseException( "Invalid xml is preset block" );
		}
		// A repeated id in the message overwrites the earlier name instead of adding a second
		// entry.
		addPresetName( id, name );
	}
	public void set( CameraControlData data ) {
		if( data == null ) return;
		if( data instanceof CameraControlData200 ) {
			CameraControlData200		ccd200 = ( CameraControlData200 )data;
			
			this.camera_type = ccd200.camera_type;
			this.camera_inputs = ccd200.camera_inputs;
			this.number_of_presets = ccd200.number_of_presets;
			// Clearing before re-adding gives this object its own list and entries built by
			// addPresetName, not the source's list.
			this.camera_presets = null;
			if( ccd200.camera_presets != null ) {
				for( CameraPresetData200 cpd: ccd200.camera_presets ) {
					addPresetName( cpd.id, cpd.name );
				}
			}
		} else if( data instanceof CameraControlData201 ) {
			CameraControlData201	ccd201 = ( CameraControlData201 )data;
			
			// Input names are appended in map order, separated by ", ", with the numeric id used
			// when a name is null or empty. Example: starting from null, inputs {0 named "Front",
			// 1 with an empty name} give "Front, 1".
			for( Iterator it = ccd201.camera_inputs.keySet().iterator(); it.hasNext(); ) {
				CameraInputData		cid = ccd201.camera_inputs.get( it.next());
				
				if( camera_inputs == null ) camera_inputs = "";
				String name = ( cid.name != null && cid.name.length() > 0 ) ? cid.name : ( "" + cid.id);
				camera_inputs += name;
				if( it.hasNext()) camera_inputs += ", ";
			}
			// Only input 0 supplies type, preset count and presets; when it is absent those fields
			// keep their previous values.
			CameraInputData			cid = ccd201.camera_inputs.get( new Integer( 0 ));
			if( cid != null ) {
				camera_type = cid.type;
				// An input 0 without presets sets the count to 0 rather than to the -200 marker.
				number_of_presets = ( cid.presets != null ) ? cid.presets.getMaxPresets() : 0;
				camera_presets = null;
				if( cid.presets != null ) {
					for( Iterator presets = cid.presets.getPresets().keySet().iterator(); presets.hasNext(); ) {
						Integer		idx = ( Integer )presets.next();
						String		name = cid.presets.getPresets().get( idx );
						
						addPresetName( idx.intValue(), name );
					}
				}
			}
		} else {
			// Other subclasses are logged and leave this object unchanged.
			Slf4jLoggerManager.getSystemLogger().warn( "Failed to set a CameraControlData200 object with a " + data.getClass().getName());
		}
	}
	/**
	 * Overlays only values the source has filled (non-null strings, ints other than -200). Presets
	 * are merged by id, so existing entries not in the source are kept.
	 */
	public void assign( CameraControlData data ) {
		if( data == null ) return;
		if( data instanceof CameraControlData200 ) {
			CameraControlData200		ccd200 = ( CameraControlData200 )data;
			
			if( ccd200.camera_type != null ) this.camera_type = ccd200.camera_type;
			if( ccd200.camera_inputs != null ) this.camera_inputs = ccd200.camera_inputs;
			if( ccd200.number_of_presets != -200 ) this.number_of_presets = ccd200.number_of_presets;
			if( ccd200.camera_presets != null ) {
				for( CameraPresetData200 cpd: ccd200.camera_presets ) {
					addPresetName( cpd.id, cpd.name );
				}
			}
		} else if( data instanceof CameraControlData201 ) {
			CameraControlData201	ccd201 = ( CameraControlData201 )data;
			String					names = "";
			
			for( Iterator inputs = ccd201.camera_inputs.keySet().iterator(); inputs.hasNext(); ) {
				CameraInputData		cid = ccd201.camera_inputs.get( inputs.next());
				
				// Inputs with no name are left out of the joined string.
				if( cid.name != null && cid.name.length() > 0 ) {
					names += cid.name;
					if( inputs.hasNext()) names += ", ";
				}
			}
			// The inputs string is replaced only when at least one name was found and the result
			// differs from the current value.
			if( names != null && names.length() > 0 && !names.equals( camera_inputs )) camera_inputs = names;
			CameraInputData		cid = ccd201.camera_inputs.get( new Integer( 0 ));
			if( cid != null ) {
				if( cid.type != null ) camera_type = cid.type;
				if( cid.presets != null ) {
					// The preset limit is copied only when the source has set it.
					if( cid.presets.getMaxPresets() != -200 ) number_of_presets = cid.presets.getMaxPresets();
					for( Iterator presets = cid.presets.getPresets().keySet().iterator(); presets.hasNext(); ) {
						Integer	idx = ( Integer )presets.next();
						String	name = cid.presets.getPresets().get( idx );
						
						addPresetName( idx.intValue(), name );
					}
				}
			}
		} else {
			Slf4jLoggerManager.getSystemLogger().warn( "Failed to assign a CameraControlData200 object with a " + data.getClass().getName());
		}
	}
}
