/*
 * Reuses OpenStream's fields and message handling unchanged. It only sends them under the
 * repair_stream command name with its own purpose text.
 */
package com.fennoza.protocol.xml.commands;

public class RepairStream extends OpenStream { 

		/**
		 * @see com.fennoza.protocol.xml.commands.Command#getMessagePurpose()
		 */
		@Override
        public String getMessagePurpose() {
			return "Now Repairing Stream";
		}

		/**
		 * @see com.fennoza.protocol.xml.commands.Command#getCommandName()
		 */
		@Override
        public String getCommandName() {
			return "repair_stream";
		}
}
