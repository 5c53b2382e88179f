/*
 * Pairs a session with its tags, copied into a new mutable HashSet so later additions leave the
 * caller's list untouched.
 */
package com.fennoza.server.cluster;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class TaggedSession
{
	final Session session;
	final Set<String> tags;

	public TaggedSession(Session session, List<String> tags)
	{
		this.session = session;
		this.tags = new HashSet<>(tags);
	}
}
