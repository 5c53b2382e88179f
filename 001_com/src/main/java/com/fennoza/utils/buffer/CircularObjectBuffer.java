/*
 * Fixed-size ring of object slots, each with an occupied flag that separates full from empty when
 * the read and write indices meet. remove and flush only clear flags, so values stay in their
 * slots, and with a fill class every slot starts with a fresh instance that nextEmptySlot exposes
 * for reuse. Every method but capacity is synchronized on the buffer.
 */
package com.fennoza.utils.buffer;

import com.fennoza.utils.logger.Slf4jLoggerManager;

public class CircularObjectBuffer implements CircularBuffer
{
	private class BufferEntry
	{
		public boolean m_occupied = false;
		public Object m_value = null;
	}
	
	protected BufferEntry[] mObjectBuffer;
	private int mWriteIndex;
	private int mReadIndex;
	/**
	 * Class whose instances fill free slots, here and again in resize; null means no prefill.
	 */
	private Class mFillClass;
	
	public CircularObjectBuffer()
	{
		this(100);
	}
	
	public CircularObjectBuffer(int size)
	{
		if (size < 1)
		{
			throw new IllegalArgumentException("Buffer must have a size > 0.");
		}
		
		mObjectBuffer = new BufferEntry[size];
		for (int i = 0; i < mObjectBuffer.length; i++)
		{
			mObjectBuffer[i] = new BufferEntry();
		}
		mWriteIndex = 0;
		mReadIndex = 0;
		mFillClass = null;
	}
	
	public CircularObjectBuffer(int size, Class fill_class)
	{
		this(size);
		
		if(fill_class != null)
		{
			mFillClass = fill_class;
			try
			{
				for(int i = 0; i < mObjectBuffer.length; i++)
				{
					// newInstance needs an accessible no-argument constructor; on the first
					// failure the loop stops and the remaining slots keep null values.
					mObjectBuffer[i].m_value = fill_class.newInstance();
				}
			}
			catch(Exception e)
			{
				Slf4jLoggerManager.getSystemLogger().error(e.toString(), e);
			}
		}
	}
	
	public synchronized void add(Object o)
	{
		if (full()) throw new ArrayIndexOutOfBoundsException("No more space");
		
		int next_write = mWriteIndex+1;
		if (next_write == mObjectBuffer.length)
		{
			next_write = 0;
		}

		mObjectBuffer[mWriteIndex].m_value = o;
		mObjectBuffer[mWriteIndex].m_occupied = true;
		
		mWriteIndex = next_write;
	}
	
	public synchronized Object remove()
	{
		if (empty()) throw new ArrayIndexOutOfBoundsException("Buffer empty");
		
		Object o = mObjectBuffer[mReadIndex].m_value;
		mObjectBuffer[mReadIndex].m_occupied = false;

		int next_read = mReadIndex+1;
		if (next_read == mObjectBuffer.length)
		{
			next_read = 0;
		}

		mReadIndex = next_read;
		
		return o;
	}
	
	public synchronized boolean empty()
	{
		// Equal indices mean empty when the slot at them is unoccupied, and full when it is
		// occupied.
		return mReadIndex == mWriteIndex && !mObjectBuffer[mWriteIndex].m_occupied;
	}
	
	public synchronized boolean full()
	{
		return mReadIndex == mWriteIndex && mObjectBuffer[mWriteIndex].m_occupied;
	}
	
	public int capacity()
	{
		return mObjectBuffer.length;
	}
	
	public synchronized int used()
	{
		int read = mReadIndex;
		int write = mWriteIndex;
		
		if (empty())
		{
			return 0;
		}
		else if (full())
		{
			return mObjectBuffer.length;
		}
		else
		{
			// Example: length 5, read 3, write 1 gives 5 - 3 + 1 = 3 stored objects.
			return (write >= read) ? (write - read) : (mObjectBuffer.length - read + write);
		}
	}
	
	public synchronized int free()
	{
		return mObjectBuffer.length - used();
	}
	
	public synchronized Object peek()
	{
		if (empty()) throw new ArrayIndexOutOfBoundsException("Buffer empty");
		
		return mObjectBuffer[mReadIndex].m_value;
	}
	
	public synchronized int getReadIndex()
	{
		return mReadIndex;
	}
	
	public synchronized int getWriteIndex()
	{
		return mWriteIndex;
	}
	
	public synchronized Object nextEmptySlot()
	{
		// Returns the value left in the write slot, a prefilled instance or one a remove left
		// behind, so callers can fill it in place before add; null when full.
		return full() ? null : mObjectBuffer[mWriteIndex].m_value;
	}
	
	public synchronized Object logicallyAt(int aLogicalIndex)
	{
		if(aLogicalIndex >= used())
		{
			throw new ArrayIndexOutOfBoundsException("Index unreachable: " + aLogicalIndex);
		}
		
		// Example: read 3, logical 2, length 5 gives physical 5, wrapped to 0.
		int physical_index = mReadIndex+aLogicalIndex;
		if(physical_index >= mObjectBuffer.length)
		{
			physical_index -= mObjectBuffer.length;
		}
		
		return mObjectBuffer[physical_index].m_value;
	}
	
	public synchronized Object physicallyAt(int aPhysicalIndex)
	{
		// Raw array access ignores the occupied flags and the read position.
		return mObjectBuffer[aPhysicalIndex].m_value;
	}
	
	public synchronized void flush()
	{
		for (int i = 0; i < mObjectBuffer.length; i++)
		{
			mObjectBuffer[i].m_occupied = false;
		}
		
		mWriteIndex = 0;
		mReadIndex = 0;
	}

	@Override
	public synchronized void resize(int newsize)
	{
		if(newsize == capacity())
		{
			return;
		}
		
		int objects = used();
		
		// Throws before any change when the stored objects don't fit.
		if(objects > newsize)
		{
			throw new IllegalArgumentException("Cannot resize to " + newsize + 
					" objects with " + objects + " objects still in buffer");
		}
		
		BufferEntry[] new_buffer = new BufferEntry[newsize];
		// Draining through remove copies the stored objects in read order to the start of the new
		// array.
		for(int i = 0; i < objects; i++)
		{
			new_buffer[i] = new BufferEntry();
			new_buffer[i].m_value = remove();
			new_buffer[i].m_occupied = true;
		}
		
		if(mFillClass != null)
		{
			try
			{
				for(int i = objects; i < newsize; i++)
				{
					new_buffer[i] = new BufferEntry();
					new_buffer[i].m_value = mFillClass.newInstance();
					new_buffer[i].m_occupied = false;
				}
			}
			catch(Exception e)
			{
				Slf4jLoggerManager.getSystemLogger().error(e.toString(), e);
			}
		}
		
		// make sure every free slot has an entry
		for(int i = objects; i < newsize; i++)
		{
			// Without a fill class, or after a failed newInstance, free slots get empty entries
			// here.
			if(new_buffer[i] == null) new_buffer[i] = new BufferEntry();
		}
		
		mObjectBuffer = new_buffer;
		// A full new array needs write index 0 so it equals the read index with slot 0 occupied;
		// otherwise writes resume right after the last copied object.
		mWriteIndex = (objects == newsize) ? 0 : objects;
		mReadIndex = 0;
	}
}
