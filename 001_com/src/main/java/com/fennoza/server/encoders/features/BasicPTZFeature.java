/*
 * Basic PTZ feature, plus the PTZ support check that the full PTZ and goto-preset features also
 * use. Support needs the PTZ capability. The stream index is then mapped to a video input, and
 * some camera profile for that input must have PTZ enabled. Permission comes from USE_PTZ.
 */
package com.fennoza.server.encoders.features;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.data.model.bean.StreamInput;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class BasicPTZFeature extends LicenceAwareFeature
{
	public BasicPTZFeature( Licence licence, EncoderSettings settings, Optional<EncoderCapabilities> capabilities, int stream, Function<Permission.PermissionType, Integer> bitmask )
	{
		super( licence, "basic_ptz" );
		
		this.supported = isPTZSupported(settings, capabilities, stream);
		this.permitted = bitmask.apply(Permission.PermissionType.USE_PTZ);
	}
		
	/**
	 * Returns 1 or 0. Absent capabilities or a false PTZ flag return 0 without reading the
	 * settings. A stream mapping that fails to parse logs a warning and returns 0, and a null
	 * profile list also returns 0.
	 */
	static public int isPTZSupported(EncoderSettings settings, Optional<EncoderCapabilities> capabilities, int stream)
	{
		if( capabilities.map(EncoderCapabilities::getPTZ).orElse(false) )
		{
			LinkedList<CameraProfileData> profiles = settings.camera_profiles;
			int videoInput;
			
			try
			{
				videoInput = inputForIndex(stream, settings);
			}
			catch (IOException e)
			{
				Slf4jLoggerManager.getSystemLogger().warn("BASICPTZFeature: Failed to parse input_stream_mapping");
				return 0;
			}
			
			if( profiles!=null )
			{
				for( CameraProfileData profile : profiles )
					if( profile.input==videoInput && profile.ptz_enabled==1 )
						return 1;
			}
		}
		
		return 0;		
	}
	
	/**
	 * Starts from the video_input setting. If input_stream_mapping is present, it parses it as a
	 * JSON list and takes the video input of the first entry whose stream equals index. For
	 * example, with video_input 0 and a mapping of stream 1 to input 2, index 1 gives 2 and index
	 * 3 falls back to 0.
	 */
	private static int inputForIndex( int index, EncoderSettings settings ) throws IOException
	{
		int videoInput = settings.getInteger( "video_input" );
		
    	if( settings.has("input_stream_mapping") )
    	{    		
    		ObjectMapper om = new ObjectMapper();
    		List<StreamInput> list = om.readValue(settings.get("input_stream_mapping"), new TypeReference<List<StreamInput>>(){});

    		for( StreamInput streamInput : list )
    		{
    			if( streamInput.getStream() == index )
    			{
    				videoInput = streamInput.getVideoInput();
    				break;
    			}	    			
    		}
    	}
    	
    	return videoInput;
	}
	
	
}
