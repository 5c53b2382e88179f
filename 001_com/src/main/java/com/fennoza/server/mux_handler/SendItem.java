/*
 * Holds one queued write for the handler's write thread: either a link whose pending data is
 * written, or a buffer with its destination, leaving the other fields null.
 */
package com.fennoza.server.mux_handler;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

class SendItem
{
	public MuxLink link;
	public ByteBuffer buff;
	public SocketAddress addr;

	final MuxHandler handler;

	public SendItem(MuxHandler handler, MuxLink _link) {

		this.handler = handler;
		link = _link;
	}
		
	public SendItem(MuxHandler handler, ByteBuffer _buff, SocketAddress _addr)
	{
		this.handler = handler;
		buff = _buff;
		addr = _addr;
	}
}
