package com.fennoza.server.sender;

import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * This event class contains information about the NewVideoStream event.
 *
 */

public class NewVideoStreamEvent extends EventObject {

	/**
	 * Constructor.
	 * @param source  StreamID of the new stream.
	 */
        public NewVideoStreamEvent( StreamID source ) {

                // The StreamID is returned by getSource(). A null id throws
                // IllegalArgumentException.
                super( source );
        }
}
