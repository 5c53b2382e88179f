/*
 * An event whose only data is its source, the StreamID passed to the constructor.
 */
package com.fennoza.server.sender;

import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

public class ReadyForReadEvent extends EventObject {

	/**
	 * Constructor.
	 */

        public ReadyForReadEvent(StreamID source) {

                super(source);
        }

}
