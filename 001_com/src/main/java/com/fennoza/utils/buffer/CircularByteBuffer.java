/*
 * Fixed-size byte ring: writes advance write_idx and reads advance read_idx, each wrapping to 0 at
 * the array end, while used counts the stored bytes and changes only under the object's lock. Bulk
 * add and remove copy in two chunks when a run crosses the array end.
 */
package com.fennoza.utils.buffer;

public class CircularByteBuffer implements CircularBuffer
{
	private int capacity;
	private byte[] buffer;
	private int write_idx;
	private int read_idx;
	/**
	 * used, not the indices, tells full from empty, since read_idx equals write_idx in both
	 * states.
	 */
	private int used;
	
	public CircularByteBuffer(int size)
	{
		capacity = size;
		buffer = new byte[capacity];
		read_idx = 0;
		write_idx = 0;
	}
	
	public void add(byte value) throws BadBufferStateException
	{
		if (used == capacity)
		{
			throw new BadBufferStateException("CircularByteBuffer full.");
		}

		buffer[write_idx++] = value;
		if (write_idx == buffer.length) write_idx = 0;
		
		synchronized(this)
		{
			used++;
		}
	}
	
	public void add(byte[] array, int bytes) throws BadBufferStateException
	{
		if (free() < bytes)
		{
			throw new BadBufferStateException("CircularByteBuffer: cannot accept " + bytes + " new bytes");
		}
		
		// Example: length 8, write_idx 6, bytes 5 gives first_chunk 2 and second_chunk 3, so
		// array[0..1] lands in buffer[6..7] and array[2..4] in buffer[0..2]; when the tail fits
		// exactly, second_chunk stays -1.
		int first_chunk = buffer.length-write_idx;
		int second_chunk = -1;
		
		/*
		 * are we  going beyond the end of the buffer?
		 */
		if (first_chunk > bytes)
		{
			first_chunk = bytes;
		}
		else if (first_chunk < bytes)
		{
			second_chunk = bytes-first_chunk;
		}
		
		/*
		 * copy our first chunk
		 */
		System.arraycopy(array, 0, buffer, write_idx, first_chunk);
		
		/*
		 * do we have a second half?
		 */
		if(second_chunk != -1)
		{
			System.arraycopy(array, first_chunk, buffer, 0, second_chunk);
		}
		
		/*
		 * update the write index
		 */
		write_idx += bytes;
		// Continuing the example, 6 + 5 = 11 wraps to 3; a write that ends exactly at the tail
		// wraps to 0.
		if (write_idx >= buffer.length) write_idx -= buffer.length;

		synchronized(this)
		{
			used += bytes;
		}	
	}
	
	public byte remove()
	{
		byte value = buffer[read_idx++];
		if (read_idx == buffer.length) read_idx = 0;
		
		synchronized(this)
		{
			used--;
		}

		return value;
	}
	
	public int remove(byte[] data, int bytes) 
	{
		int first_chunk = bytes;
		int second_chunk = -1;
		
		// A request larger than the stored count is clamped, and the clamped count is returned, so
		// callers must use the return value; data needs room for that many bytes.
		if (bytes > used)
		{
			bytes = used;
		}
				
		first_chunk = buffer.length-read_idx;
		if (first_chunk > bytes)
		{
			first_chunk = bytes;
		}
		else if (first_chunk < bytes)
		{
			second_chunk = bytes-first_chunk;
		}
		
		/*
		 * copy our first chunk
		 */
		System.arraycopy(buffer, read_idx, data, 0, first_chunk);
		
		/*
		 * do we have a second half?
		 */
		if(second_chunk != -1)
		{
			System.arraycopy(buffer, 0, data, first_chunk, second_chunk);
		}
		
		/*
		 * update the read index
		 */
		read_idx += bytes;
		if (read_idx >= buffer.length) read_idx -= buffer.length;

		synchronized(this)
		{
			used -= bytes;
		}
		
		return bytes;
	}
	
	public int capacity()
	{
		return capacity;
	}
	
	public int used()
	{
		return used;
	}
	
	public int free()
	{
		return capacity - used;
	}
	
	public void flush()
	{
		read_idx = 0;
		write_idx = 0;
		
		synchronized(this)
		{
			used = 0;
		}
	}

	@Override
	public void resize(int newsize)
	{
	}
}
