/*
 * Single callback through which sessions hand on feedback message events.
 */
package com.fennoza.server.session;

public interface FeedbackListener {

	public abstract void sendFeedback(FeedbackMessageEvent event);

}
