/*
 * Keeps one process-wide pool of 2000-byte heap ByteBuffers in a concurrent queue so callers can
 * reuse buffers instead of allocating them. getFromPool allocates only when the queue is empty and
 * counts each such allocation.
 */
package com.fennoza.protocol;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class BufferPool
{
   public static final int BUFFER_POOL_MTU_SIZE = 2000;
   protected static BufferPool s_buffer_pool = new BufferPool();
   
   public static BufferPool instance()
   {
      return s_buffer_pool;
   }
   
   protected Queue<ByteBuffer> m_pool;
   
   private AtomicLong m_buffers_allocated = new AtomicLong(0);
   
   protected BufferPool()
   {
      m_pool = new ConcurrentLinkedQueue<ByteBuffer>();
   }
   
   public void returnToPool(ByteBuffer buff)
   {
      m_pool.add(buff);
   }
   
   public ByteBuffer getFromPool()
   {
      ByteBuffer b = m_pool.poll();
      if(b == null)
      {
         b = ByteBuffer.allocate(BUFFER_POOL_MTU_SIZE);
         m_buffers_allocated.incrementAndGet();
      }
      
      // Returned buffers can be in any state, so this resets position and limit to the full
      // capacity before the buffer is handed out.
      b.clear();
      return b;
   }
   
   public long getPoolSize()
   {
      return m_pool.size();
   }
   
   public long getBuffersAllocated()
   {
      return m_buffers_allocated.get();
   }
}
