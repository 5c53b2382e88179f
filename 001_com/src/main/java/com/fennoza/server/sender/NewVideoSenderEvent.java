/*
 * Announces a new VideoSender, which is the event source returned by getSource.
 */
package com.fennoza.server.sender;

import com.fennoza.server.session.VideoSender;

import java.util.EventObject;

public class NewVideoSenderEvent extends EventObject {

	public NewVideoSenderEvent(VideoSender videoSender) {
		super(videoSender);
	}
}
