/*
 * Reuses LockResource's fields and message handling. Only the command name (release_resource) and
 * a purpose text naming m_resource change.
 */
package com.fennoza.protocol.xml.commands;

public class ReleaseResource extends LockResource {

		/**
		 * @see Command#getMessagePurpose()
		 */
		@Override
        public String getMessagePurpose() {
			return "Releasing System Resource: " + m_resource;
		}
		
		/**
		 * @see Command#getCommandName()
		 */
		@Override
        public String getCommandName() {
			return "release_resource";
		}
}
