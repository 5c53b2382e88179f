/*
 * Holds camera settings per input: the current input, a demo flag and an ordered map of
 * CameraInputData keyed by input id, and writes them to and reads them from XML. Inputs are
 * created either whole through addCameraInput or on demand by getCameraInputData when presets or a
 * preset limit are attached. set clears all fields before copying from the source, while assign
 * overlays only what the source has filled. Both also accept the flat CameraControlData200 form,
 * splitting its comma-joined input string into inputs numbered from 0 and hanging its presets on
 * input 0. toString renders the full XML through createXML.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Node;

public class CameraControlData201 extends CameraControlData {
	public String						current_input = null;
	/**
	 * Held as an int so -200 can mark it unset; read with Command.parseBoolean and written with
	 * addParameterAsBool.
	 */
	public int							demo_mode = -200;
	/**
	 * LinkedHashMap keeps insertion order, so the XML output and joined name lists follow the
	 * order in which inputs were added.
	 */
	public LinkedHashMap<Integer,CameraInputData>		camera_inputs = null;

	/**
	 * A negative input is ignored; otherwise the input entry and its presets object are created if
	 * missing before the limit is stored.
	 */
	public void setMaxPresets( int input, int max_presets ) {
		CameraInputData		cid = getCameraInputData( input );

		if( cid == null ) return;
		if( cid.presets == null ) cid.presets = new CameraPresetData();
		cid.presets.setMaxPresets( max_presets );
	}
	private LinkedHashMap<Integer,CameraInputData> createCameraInputs() {
		return new LinkedHashMap<Integer,CameraInputData>();
	}
	/**
	 * Negative ids return null. Any other id returns the existing entry or a newly inserted one,
	 * and in both cases the entry has a non-null presets object, so callers can use cid.presets
	 * directly.
	 */
	private CameraInputData getCameraInputData( int id ) {
		if( id < 0 ) return null;
		if( camera_inputs == null ) camera_inputs = createCameraInputs();
		CameraInputData		cid = camera_inputs.get( new Integer( id ));
		if( cid == null ) camera_inputs.put( new Integer( id ), cid = new CameraInputData( id ));
		if( cid.presets == null ) cid.presets = new CameraPresetData();
		
		return cid;
	}
	public void addCameraPreset( CameraPresetData cpd, int input ) {
		// Returns early only when both cpd is null and input is negative; a negative input alone
		// is caught by the null check below.
		if( cpd == null && input < 0 ) return;
		
		CameraInputData		cid = getCameraInputData( input );
		if( cid == null ) return;

		// The given presets are merged into the input's existing presets instead of replacing
		// them.
		cid.presets.assign( cpd );
	}
	/**
	 * Wraps a single index and name in a fresh CameraPresetData and merges it into the input.
	 */
	public void addCameraPreset( int input, int idx, String name ) {
		CameraPresetData		cpd = new CameraPresetData();
		
		cpd.addPreset( idx, name );
		addCameraPreset( cpd, input );
	}
	public void addCameraInput( String name,
								String type,
								int id,
								boolean enabled,
								boolean ptz_enabled,
								boolean virtual ) {
		addCameraInput( name, type, id, enabled, ptz_enabled, virtual, null );
	}
	/**
	 * put replaces any existing input with this id wholesale, including its presets.
	 */
	public void addCameraInput( String name,
			String type,
			int id,
			boolean enabled,
			boolean ptz_enabled,
			boolean virtual,
			String ptz_capabilities ) {
		if( camera_inputs == null ) camera_inputs = createCameraInputs();
		camera_inputs.put( new Integer( id ), new CameraInputData( name, type, id, enabled, ptz_enabled, virtual, ptz_capabilities ));
	}
	public void addCameraInput( String name,
			String type,
			int id,
			int enabled,
			int ptz_enabled,
			int virtual ) {
		addCameraInput( name, type, id, enabled, ptz_enabled, virtual, null );
	}
	/**
	 * The int flags are stored as given, with no conversion to 1 or 0.
	 */
	public void addCameraInput( String name,
			String type,
			int id,
			int enabled,
			int ptz_enabled,
			int virtual,
			String ptz_capabilities ) {
		if( camera_inputs == null ) camera_inputs = createCameraInputs();
		camera_inputs.put( new Integer( id ), new CameraInputData( name, type, id, enabled, ptz_enabled, virtual, ptz_capabilities ));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj ) {
		if( obj == null ) return false;
		if( !( obj instanceof CameraControlData201 )) return false;
		
		CameraControlData201		ccd = ( CameraControlData201 )obj;
		
		// Inputs are compared through LinkedHashMap.equals, which uses CameraInputData.equals for
		// each id.
		return( demo_mode == ccd.demo_mode &&
				equals( current_input, ccd.current_input ) &&
				equals( camera_inputs, ccd.camera_inputs ));
	}
	private boolean equals( Object obj1, Object obj2 ) {
		if( obj1 == null && obj2 == null ) return true;
		if( obj1 == null || obj2 == null ) return false;
		
		return obj1.equals( obj2 );
	}
	
	public void createXML( MessagePrinter printer, boolean update ) {
		printer.addParameter( "current_input", current_input );
		printer.addParameterAsBool( "ptz_demo", demo_mode );
		if( camera_inputs != null ) {
			// Inputs are written in map order. When update is false, inputs without a name are
			// skipped, such as entries created only to hold presets.
			for( Iterator it = camera_inputs.keySet().iterator(); it.hasNext(); ) {
				int				id = (( Integer )it.next()).intValue();
				CameraInputData	cid = camera_inputs.get( new Integer( id ));
				if( update == false && cid.name == null ) continue;
				if( cid != null ) cid.createXML( printer );
			}
		}
	}

	public void parseXML( MessageParser parser, Node node ) throws ParseException {
		String			tag = node.getNodeName();

		if( tag.equals( "current_input" )) {
			current_input = parser.getTextValue( node );
		} else if( tag.equals( "ptz_demo" )) {
			demo_mode = Command.parseBoolean( parser.getTextValue( node ));
		} else if( tag.equals( "input" )) {
			CameraInputData		cid = new CameraInputData();
			
			if( cid.parseXML( node )) {
				if( camera_inputs == null ) camera_inputs = createCameraInputs();
				camera_inputs.put( new Integer( cid.id ), cid );
			}
		}
	}
	public void set( CameraControlData data ) {
		if( data == null ) return;

		// All three fields are reset first, so anything the source lacks ends up unset rather than
		// keeping old values.
		current_input = null;
		demo_mode = -200;
		camera_inputs = null;
		if( data instanceof CameraControlData200 ) {
			CameraControlData200		ccd200 = ( CameraControlData200 )data;

			if( ccd200.camera_inputs != null ) {
				// Splits on commas with any following whitespace. Example: "Front, Rear" gives
				// input 0 "Front" with the source's camera type and PTZ on, and input 1 "Rear"
				// typed "UNSUPPORTED" with PTZ off. All inputs are enabled and none is virtual.
				final String[]		inputs = ccd200.camera_inputs.split( ",\\s*" );						
				if( inputs != null && inputs.length > 0 ) {
					for( int i = 0; i < inputs.length; i++ ) {
						addCameraInput( inputs[i].trim(), i == 0 ? ccd200.camera_type : "UNSUPPORTED", i, true, i == 0, false, null );
					}
				}
			}
			// The preset limit and names go to input 0, which getCameraInputData creates if the
			// inputs string produced none.
			if( ccd200.number_of_presets != -200 ) setMaxPresets( 0, ccd200.number_of_presets );
			if( ccd200.camera_presets != null ) {
				for (Iterator iterator = ccd200.camera_presets.iterator(); iterator.hasNext();) {
					CameraPresetData200		cpd2 = (CameraPresetData200) iterator.next();
					addCameraPreset( 0, cpd2.id, cpd2.name );
				}
			}
		} else if( data instanceof CameraControlData201 ) {
			CameraControlData201			ccd201 = ( CameraControlData201 )data;

			this.current_input = ccd201.current_input;
			this.demo_mode = ccd201.demo_mode;
			if( ccd201.camera_inputs != null ) {
				// The copy is a new map holding the same CameraInputData objects as the source, so
				// the two objects share those entries.
				this.camera_inputs = new LinkedHashMap<Integer,CameraInputData>( ccd201.camera_inputs );
			}
		} else {
			Slf4jLoggerManager.getSystemLogger().warn( "Failed to set a CameraControlData201 object with a " + data.getClass().getName());
		}
	}
	/**
	 * Overlays only filled values. An existing input with a matching id is updated field by field,
	 * and a new id receives the source's own CameraInputData object.
	 */
	public void assign( CameraControlData data ) {
		if( data == null ) return;
		if( data instanceof CameraControlData201 ) {
			CameraControlData201		ccd201 = ( CameraControlData201 )data;
			if( ccd201.current_input != null ) this.current_input = ccd201.current_input;
			if( ccd201.demo_mode != -200 ) this.demo_mode = ccd201.demo_mode;
			if( ccd201.camera_inputs != null ) {
				if( this.camera_inputs == null ) this.camera_inputs = createCameraInputs();
				for( final Iterator<Integer> it = ccd201.camera_inputs.keySet().iterator(); it.hasNext(); ) {
					final Integer			input_id = it.next();
					final CameraInputData	curr_cid = this.camera_inputs.get( input_id );
					final CameraInputData	new_cid = ccd201.camera_inputs.get( input_id );

					if( curr_cid != null ) {
						curr_cid.assign( new_cid );
					} else {
						this.camera_inputs.put( input_id, new_cid );
					}
				}
			}
		} else if( data instanceof CameraControlData200 ) {
			CameraControlData200		ccd200 = ( CameraControlData200 )data;
			if( ccd200.camera_inputs != null ) {
				final String[]		inputs = ccd200.camera_inputs.split( ",\\s*" );
				if( inputs != null && inputs.length > 0 ) {
					for( int i = 0; i < inputs.length; i++ ) {
						// Inputs at these indexes are replaced wholesale by addCameraInput,
						// dropping their earlier presets before the presets below are merged onto
						// input 0.
						addCameraInput( inputs[i].trim(), i == 0 ? ccd200.camera_type : "UNSUPPORTED", i, true, i == 0, false, null );
					}
				}
			}
			if( ccd200.number_of_presets != -200 ) setMaxPresets( 0, ccd200.number_of_presets );
			if( ccd200.camera_presets != null ) {
				for (Iterator iterator = ccd200.camera_presets.iterator(); iterator.hasNext();) {
					CameraPresetData200		cpd2 = (CameraPresetData200) iterator.next();
					addCameraPreset( 0, cpd2.id, cpd2.name );
				}
			}
		} else {
			Slf4jLoggerManager.getSystemLogger().warn( "Failed to assign a CameraControlData201 object with a " + data.getClass().getName());
		}
	}

	/**
	 * Empty if current_input is null, demo_mode is -200 and there is no camera inputs defined
	 */
	public boolean isEmpty() {
		return ( current_input == null && demo_mode == -200 && ( camera_inputs == null || camera_inputs.isEmpty() ));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		MessagePrinter	mp = new MessagePrinter();

		// update is true, so inputs without a name are included in this text.
		createXML( mp, true );
		
		return mp.getMessage();
	}
}
