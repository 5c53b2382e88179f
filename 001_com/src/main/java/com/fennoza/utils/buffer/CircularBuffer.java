/*
 * Capacity, occupancy and resize queries shared by the byte and object circular buffers.
 */
package com.fennoza.utils.buffer;

public interface CircularBuffer
{
	public int capacity();
	
	public int used();
	
	public int free();
	
	public void resize(int newsize);
}
