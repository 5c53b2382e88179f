package com.fennoza.server.buffer;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketCache;
import com.fennoza.protocol.PacketSequencer;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.server.buffer.translator.PacketParseException;
import com.fennoza.server.buffer.translator.ProtocolTranslator;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.utils.buffer.BadBufferStateException;
import com.fennoza.utils.buffer.CircularObjectBuffer;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A circular buffer of <code>Packet</code> objects that is read through
 * reference-counted <code>PacketIterator</code>s and that passes every
 * written packet on to its <code>ProtocolTranslator</code>s.
 */
public class PacketBuffer extends CircularObjectBuffer 
{
  private int mKickLookahead;
  int[] mPacketIDs;
  int[] mReferenceCounts;
  private int mCurrentPacketID;
  
  private boolean mIsRoot;
  private StreamID mStreamID;
  private Protocol mProtocol;
  volatile NewDataListener mNewDataListener;
  private LaggersKickedListener mLaggersKickedListener;
  private ArrayList<ProtocolTranslator> mChildBuffers;
  ArrayList<PacketIterator> mRegisteredIterators;
  Vector<PacketIterator> mEmptyIterators;
  
  private ArrayList<Packet> mCachedPackets;
  private int mAddFailureBehaviour;
  int mPacketsRead;
  /** How many packets the buffer has processed */
  private int mPacketsWritten;
  private ArrayList<PacketIterator> mLaggingIterators;
  private PacketCache m_packet_cache;
  private PacketSequencer mPacketSequencer;
  
  volatile boolean mWaiting;
  
  /** 
   * The default add failure behaviour.
   * @see #setAddFailureBehaviour
   */
  public static final int REPORT_LAGGERS = 2;
  
  /**
   * Constructs a <code>PacketBuffer</code> with a specified capacity.
   * 
   * @param size the number of <code>elements</code> that this
   * <code>PacketBuffer</code> can hold; at least 3.
   */
  public PacketBuffer(int size)
  {
    super(size);
    
    // The superclass constructor must run first in Java, so the size is checked only after it.
    if(size < 3)
      throw new IllegalArgumentException("PacketBuffer objects have a " +
      "minimum size of 3");
    
    mStreamID = null;
    mPacketIDs = new int[size];
    mReferenceCounts = new int[size];
    mCurrentPacketID = 0;
    
    mChildBuffers = new ArrayList<ProtocolTranslator>();
    
    mRegisteredIterators = new ArrayList<PacketIterator>();
    mEmptyIterators = new Vector<PacketIterator>();
    mCachedPackets = new ArrayList<Packet>();
    mAddFailureBehaviour = REPORT_LAGGERS;
    mLaggingIterators = new ArrayList<PacketIterator>();
    
    // The default kick lookahead is 10% of the buffer size, plus one.
    mKickLookahead = (size / 10) + 1;
    
    m_packet_cache = new PacketCache();
    
    mWaiting = true;
  }
  
  /**
   * Sets the <code>StreamID</code> of <code>Stream</code> that this
   * <code>PacketBuffer</code> is buffering
   * 
   * @param streamID the <code>StreamID</code> of the buffered 
   * <code>Stream</code>.
   */
  public void setStreamId(StreamID streamID)
  {
    mStreamID = streamID;
  }
  
  /**
   * Returns the <code>StreamID</code> of <code>Stream</code> that this
   * <code>PacketBuffer</code> is buffering
   * 
   * @return the <code>StreamID</code> of the buffered <code>Stream</code>.
   * If no <code>StreamID</code> has been set, this method returns
   * <code>null</code>.
   */
  public StreamID getStreamID()
  {
    return mStreamID;
  }
  
  /**
   * Returns the protocol of the data being buffered
   * 
   * @return the <code>Protocol</code> of the buffered data
   */
  public Protocol getProtocol()
  {
    return mProtocol;
  }
  
  /**
   * Sets the protocol of the data being buffered
   * 
   * @param protocol the <code>Protocol</code> of the buffered data
   */
  public void setProtocol(Protocol protocol)
  {
    mProtocol = protocol;
  }
  
  /**
   * Returns the total number of packets that
   * this buffer has removed since its creation.
   * 
   * @return the number of packets that this buffer has removed
   * since its creation.
   */
  public int getPacketsRead()
  {
    return mPacketsRead;
  }
  
  /**
   * Returns the total number of packets written to this buffer
   * during its lifetime.
   */
  public int getPacketsWritten()
  {
    return mPacketsWritten;
  }

  /** 
   * Defines a <code>LaggersKickedListener</code> to which this
   * <code>PacketBuffer</code> will pass the identifiers of any
   * clients it preemptively kicks in order to make space.
   * The listener can only be set once.
   * 
   * @param listener the <code>LaggersKickedListener</code> to
   * notify of clients that have been kicked from the buffer.
   */
  public void setLaggersKickedListener(LaggersKickedListener listener)
  {
    // Once a listener is set, later calls are ignored. Passing null leaves it unset.
    if(mLaggersKickedListener == null)
    {
      synchronized(this)
      {
        mLaggersKickedListener = listener;
      }
    }
  }
  
  /** {@inheritDoc} */
  public synchronized void reset()
  {
    // Resets only the sequencer and the translators. Stored packets and readers are left
    // untouched.
    if(mPacketSequencer != null)
      mPacketSequencer.reset();
    for (ProtocolTranslator i : mChildBuffers)
    {
      ProtocolTranslator buffer = i;
      buffer.reset();
    }
  }
  
  /** {@inheritDoc} */
  public synchronized void add(Packet packet)
  {
    // Preemptively kick any lagging clients.
    if(full())
    {
      Set<ConnectionID> problemUsers = getLimitingUsers();
      if(problemUsers.size() == 0)
      {
        Slf4jLoggerManager.getSystemLogger().warn(getDebugString());
      }
      else if(mLaggersKickedListener != null)
        mLaggersKickedListener.laggersKicked(problemUsers);
    }
    
    // Pass through connected buffers
    firePacketWritten(packet);
    
    // With no readers the packet still reaches the translators. It is not stored, cached or
    // counted as written.
    if (mRegisteredIterators.isEmpty())
      return;
    
    assert !mRegisteredIterators.isEmpty() : "Readers list empty";
    
    int index = getWriteIndex();
    
    // initialize reference count
    mReferenceCounts[index] = mRegisteredIterators.size();
    // IDs only grow, which lets remove() tell a newly written packet from the one just consumed at
    // the same slot.
    mPacketIDs[index] = ++mCurrentPacketID;
    
    super.add(packet);
    
    // restart readers with no data in their dequeue
    if (mEmptyIterators.size() > 0)
    {
      for(Enumeration<PacketIterator> e = mEmptyIterators.elements();
      e.hasMoreElements();)
      {
        PacketIterator iterator = e.nextElement();
        if(!iterator.mIsFinished)
        {
          iterator.mHasNext = true;
        }
      }
      mEmptyIterators.clear();
    }
    
    // The listener is told once per wait. mWaiting is set again by setWaiting() or by creating a
    // new iterator.
    if(mNewDataListener != null && mWaiting)
    {
      mNewDataListener.readyForRead(mStreamID);
      mWaiting = false;
    }
    
    // Every packet going through the buffer is cached.
    m_packet_cache.cachePacket(packet);
    mPacketsWritten++;
  }
  
  /**
   * Sets the behaviour of the <code>add</code> method when
   * the buffer is full.
   * 
   * @param behaviour the add failure behaviour.
   */
  public void setAddFailureBehaviour(int behaviour)
  {
    mAddFailureBehaviour = behaviour;
  }
  
  /**
   * Returns the behaviour of the <code>add</code> method when
   * the buffer is full.
   * 
   * @return the add failure behaviour.
   */
  public int getAddFailureBehaviour()
  {
    return mAddFailureBehaviour;
  }
  
  /**
   * Determines the number of current <code>PacketIterator</code>s registered
   * on this <code>PacketBuffer</code>.
   */
  public int getReaderCount()
  {
    return mRegisteredIterators.size();
  }
  
  /////////////////////////////////////////////////////////////////////////
  // The packet cache
  ///////////////////////////////////////////////////////////////////////
  
  public Packet getCachedPacket(SequenceNumber uid)
  {
    Packet result = null;
    result = m_packet_cache.retrievePacket(uid);
    return result;
  }
  
  /**
   * Removes the given packet from the cached packets, if it is there.
   * @param packet the packet to remove
   */
  public void returnCachedPacket(Packet packet)
  {
    if(mCachedPackets.contains(packet))
      mCachedPackets.remove(packet);
  }
  
  /**
   * Creates and registers a new iterator for the objects in this buffer.
   * The iterator starts reading at the current write index.
   * @see PacketIterator
   * @return an iterator offering non-blocking reading of the
   * elements in the buffer.
   */
  public synchronized PacketIterator iterator()
  {
    PacketIterator iterator = new PacketIterator(this);
    mRegisteredIterators.add(iterator);
    
    return iterator;
  }
  
  boolean isRoot()
  {
    return mIsRoot;
  }
  
  void setRoot(boolean root)
  {
    // A sequencer is created only when switching to root. Turning root off leaves the existing one
    // in place.
    if(root && !mIsRoot)
    {
      mPacketSequencer = new PacketSequencer();
    }
    mIsRoot = root;
  }
  
  /////////////////////////////////////////////////////////
  // Buffer commands
  ///////////////////////////////////////////////////////
  
  /**
   * Adds a translator to the collection of translators that
   * this <code>PacketBuffer</code> passes written packets to.
   * 
   * @param buffer the <code>ProtocolTranslator</code> to add.
   * 
   * @see #removeProtocolTranslator
   * @see #clearProtocolTranslators
   */
  public void addProtocolTranslator(ProtocolTranslator buffer)
  {
    mChildBuffers.add(buffer);
  }
  
  /**
   * Removes the specified protocol translator from this
   * <code>PacketBuffer</code>.
   */
  public void removeProtocolTranslator(ProtocolTranslator translator)
  {
    mChildBuffers.remove(translator);
  }
  
  /**
   * Removes all of the translators associated with this
   * <code>PacketBuffer</code> object.
   * 
   * @see #removeProtocolTranslator
   * @see #addProtocolTranslator
   */
  public void clearProtocolTranslators()
  {
    mChildBuffers.clear();
  }
  
  /**
   * Does nothing.
   */  
  public void setParentTranslator(ProtocolTranslator parent)
  {
  }
  
  /**
   * Returns the number of translators connected to this
   * <code>PacketBuffer</code>.
   * 
   * @return the number of translators connected to this
   * <code>PacketBuffer</code>.
   */
  public int getChildCount()
  {
    return mChildBuffers.size();
  }
  
  /**
   * Returns the collection of translators as an iterator.
   * 
   * @return an <code>Iterator</code> object providing access
   * to the translators.
   */
  public Iterator<ProtocolTranslator> children()
  {
    return mChildBuffers.iterator();
  }
  
  private void firePacketWritten(Packet packet)
  {
    Iterator<ProtocolTranslator> it = mChildBuffers.iterator();
    // The sequencer is null unless this buffer is root, and translators then receive null. The
    // segment is cleared only after every translator has seen the packet.
    if(mPacketSequencer != null)
      mPacketSequencer.add(packet);
    
    // A translation failure is logged and the loop goes on, so one translator cannot stop the
    // others. Any other exception leaves add() before the packet is stored.
    while (it.hasNext())
    {
      ProtocolTranslator buffer = it.next();
      try
      {
        buffer.translate(mPacketSequencer, packet);
      }
      catch (InstantiationException e)
      {
        Slf4jLoggerManager.getSystemLogger().warn("Translation failure: " +
            e.toString());
      }
      catch (PacketParseException e)
      {
        Slf4jLoggerManager.getSystemLogger().warn("Translation failure: " +
            e.toString());
      }
      catch(BadBufferStateException e)
      {
        Slf4jLoggerManager.getSystemLogger().warn("Translation failure: " +
            e.toString());
      }
    }
    if(mPacketSequencer != null)
      mPacketSequencer.clearSegment();
  }
  
  /**
   * Sets the kick lookahead. A reader is considered lagging when its
   * unread packets fill at least the capacity minus this many slots.
   * 
   * @param lookahead the lookahead; must not be negative.
   * @see #getKickLookahead 
   */
  public void setKickLookahead(int lookahead)
  {
    // There is no upper bound. A lookahead at or above the capacity makes every reader count as
    // lagging.
    if(lookahead < 0)
      throw new IllegalArgumentException("Illegal lookahead: "+lookahead);
    mKickLookahead = lookahead;
  }
  
  /**
   * Returns the size of the lookahead window used to determine
   * whether any readers should be kicked from the buffer they
   * are reading from.
   */
  public int getKickLookahead()
  {
    return mKickLookahead;
  }
  
  /* Removes and returns the owners of the receivers lagging in this buffer */
  private synchronized Set<ConnectionID> getLimitingUsers()
  {
    int writeIndex = getWriteIndex();
    int readIndex = getReadIndex();
    
    Set<ConnectionID> t = new HashSet<ConnectionID>();
    Iterator<PacketIterator> iterator = mRegisteredIterators.iterator();
    
    mLaggingIterators.clear();
    
    StringBuffer buffer = new StringBuffer();
    buffer.append("\nLaggers ");
    buffer.append("\n-------\n");
    // The "report_laggers" property only adds owner and read index details. The removal line and
    // the buffer state are always logged at debug level.
    String s = Configuration.getProperty("report_laggers");
    boolean diagnostic = false;
    if(s != null)
      diagnostic = s.equalsIgnoreCase("true");
    while(iterator.hasNext())
    {
      PacketIterator iterator2 = iterator.next();
      if(iterator2.isLagging(writeIndex, mKickLookahead))
      {
        ConnectionID id = iterator2.getOwner();
        
        mLaggingIterators.add(iterator2);
        t.add(id);
        
        if(diagnostic)
        {
          buffer.append(id != null ? id.toString() : "NULL");
          buffer.append("; Read Index: ");
          buffer.append(iterator2.getReadIndex());
        }
        
        // Preemptively remove
        iterator.remove();
        iterator2.finish();
        
        buffer.append("; Preemptively removed");
        buffer.append("\n");
        
      }
    }
    buffer.append("Buffer State\n------------\n");
    buffer.append("Read Index: ");
    buffer.append(readIndex);
    buffer.append("\n");
    buffer.append("Write Index: ");
    buffer.append(writeIndex);
    buffer.append("\n");
    buffer.append("Reader Count: ");
    buffer.append(mRegisteredIterators.size());
    buffer.append("\n");
    buffer.append("Capacity: ");
    buffer.append(capacity());
    buffer.append("\n");
    Slf4jLoggerManager.getSystemLogger().debug(buffer.toString());
    
    return t;
  }
  
  /**
   * Returns the live list, which the next kick clears and refills.
   */
  public ArrayList<PacketIterator> getLaggingIterators()
  {
    return mLaggingIterators;
  }
  
  private String getDebugString()
  {
    StringBuffer s = new StringBuffer();
    
    s.append("*** No laggers, but no space either! ***\n");
    s.append("Read index: ");
    s.append(getReadIndex());
    s.append("\n");
    s.append("Write index: ");
    s.append(getWriteIndex());
    s.append("\n");
    s.append("Used: ");
    s.append(used());
    s.append("\n");
    
    s.append("-- Readers --\n");
    
    Iterator<PacketIterator> iterator = mRegisteredIterators.iterator();
    
    PacketIterator it = null;
    while(iterator.hasNext())
    {
      it = iterator.next();
      s.append(it);
      s.append("\n");
    }
    
    iterator = mEmptyIterators.iterator();
    
    while(iterator.hasNext())
    {
      it = iterator.next();
      s.append(it);
      s.append("\n");
    }
    return s.toString();
  }

  /**
   * Reads packets from a <code>PacketBuffer</code> and maintains the
   * reference counts stored in the buffer.
   */
  public static class PacketIterator implements Iterator 
  {
    // The buffer from which we read packets
    final PacketBuffer packetBuffer;
    // A Connection ID
    private ConnectionID mOwner;

    // Packet put back with putBack, returned by the next call to next
    private Packet mHoldover;
    private Packet mCurrent;
    
    // The index this iterator reads from
    private volatile int mReadIndex;
    
    // Set once the iterator has finished reading
    boolean mIsFinished;
    volatile boolean mHasNext;
    
    /**
     * Constructs a new <code>PacketIterator</code> object.
     * 
     * @param buffer the <code>PacketBuffer</code> to read from.
     */
    PacketIterator(PacketBuffer buffer)
    {
      packetBuffer = buffer;
      // Start reading at the current write position.
      mReadIndex = buffer.getWriteIndex();
      mIsFinished = false;
      mHoldover = null;
      mHasNext = false;
      
      // We have no data yet so invert the signalling mechanism
      buffer.mWaiting = true;
      
      // Only the empty list is joined here. Registration for reference counting is done by
      // PacketBuffer.iterator().
      buffer.mEmptyIterators.add(this);
    }
    
    /**
     * Returns <code>true</code> if this iterator has any
     * objects remaining, or <code>false</code> otherwise.
     * 
     * @return <code>true</code> if there is remaining data to
     * consume, <code>false</code> otherwise.
     */
    public boolean hasNext()
    {
      boolean result = false;
      
      // Lock order is the buffer first, then the iterator. remove(), finish() and setWaiting()
      // take the buffer lock first as well.
      synchronized(packetBuffer)
      {
        // The next place that we would read FROM
        Object nextElement = packetBuffer.physicallyAt(mReadIndex);
        
        // The next place that we will write TO
        int writeIndex = packetBuffer.getWriteIndex();
        
        synchronized(this)
        {
          // A put-back packet is always reported, even after finish().
          if(mHoldover != null)
            result = true;
          else if(mIsFinished)
            result = false;
          // If there isn't any content then there isn't any data.
          else
          {
            // An empty slot means nothing is waiting at the read position.
            if(nextElement == null)
              result = false;
            else if(mReadIndex != writeIndex)
              result = true;
            else
              // Read index has caught up with the write index
              result = mHasNext;
          }
        }
      }

      return result;
    }
    
    /**
     * Returns <code>true</code> if this iterator lags too far behind
     * the given write index.
     * @param writeIndex the current write index of the buffer.
     * @param lookahead the kick lookahead of the buffer.
     */
    public boolean isLagging(int writeIndex, int lookahead)
    {
      int diff = 0;
      
      // Number of packets this reader has still to read
      if(hasNext())
      {
        // Read index 10 and write index 5 in a buffer of 100 give 100 - 10 + 5 = 95 unread. Equal
        // indexes with data pending mean the whole buffer is unread.
        if(writeIndex > mReadIndex)
          diff = writeIndex - mReadIndex;
        else
          diff = packetBuffer.capacity() - mReadIndex + writeIndex;
      }
      // With capacity 100 and the default lookahead of 11, a reader lags once 89 or more packets
      // are unread. A reader with nothing to read has a diff of 0, so it lags only when the
      // lookahead is at least the capacity.
      return (diff >= packetBuffer.capacity() - lookahead);
    }
    
    /**
     * Sets the read index for this reader.
     * 
     * @param index the new read index.
     */
    public void setReadIndex(int index)
    {
      mReadIndex = index;
    }
    
    /**
     * Retrieves the next element of data.
     * 
     * @return the next element of data.
     */
    public synchronized Object next()
    {
      // A put-back packet is returned without touching the buffer. The read index does not move
      // until remove().
      if(mHoldover != null)
      {
        Object object = (Object)mHoldover;
        mHoldover = null;
        mCurrent = (Packet)object;
        
        return object;
      }
      Object ret = packetBuffer.physicallyAt(mReadIndex);
      mCurrent = (Packet)ret;
      return ret;
    }
    
    /** {@inheritDoc} */
    public void remove() 
    { 
      synchronized(packetBuffer)
      {
        synchronized(this)
        {
          int uid = packetBuffer.mPacketIDs[mReadIndex];
          
          // Each slot starts with one reference per registered reader. The slot is released from
          // the buffer only when the last reader moves past it.
          if (packetBuffer.mReferenceCounts[mReadIndex] > 0)
          {
            // Remove a reference and see what happens
            packetBuffer.mReferenceCounts[mReadIndex]--;
            
            if (packetBuffer.mReferenceCounts[mReadIndex] == 0)
            {
              // remove element
              packetBuffer.remove();
              packetBuffer.mPacketIDs[mReadIndex] = -1;
              // increment the dropped packets counter
              packetBuffer.mPacketsRead++;
            }
          }
          
          // Wraps the index, e.g. capacity 10 takes index 9 to 0.
          if(++mReadIndex == packetBuffer.capacity())
          {
            mReadIndex = 0;
          }
          
          int nextUid = packetBuffer.mPacketIDs[mReadIndex];
          // Equal read and write indexes mean either empty or full. The slot then holds unread
          // data only if it is filled and its ID is newer than the one just consumed. Released
          // slots are marked -1, so they never count.
          mHasNext = ((mReadIndex != packetBuffer.getWriteIndex()) || 
              (packetBuffer.physicallyAt(mReadIndex) != null && nextUid > uid));
          
          // The buffer restarts readers on this list when the next packet is written.
          if(!mHasNext && !mIsFinished)
          {
            packetBuffer.mEmptyIterators.add(this);
          }
        }
      }
    }
    
    /**
     * This method MUST be called by any reader objects attached to
     * a <code>PacketBuffer</code> because all the reference counts
     * on contained <code>Packet</code> objects must be decremented
     * when the reader finishes.
     */
    public void finish()
    {
      synchronized(packetBuffer)
      {
        synchronized(this)
        {
          if(mIsFinished)
            return;
          
          // Leaving both lists first keeps this reader from being counted on later writes or
          // restarted by add().
          packetBuffer.mRegisteredIterators.remove(this);
          packetBuffer.mEmptyIterators.remove(this);
          
          // Draining drops this reader's reference on every unread slot, so those slots can be
          // freed.
          while (hasNext())
          {
            next();
            remove();
          }
          
          mIsFinished = true;
        }
      }
    }

    /**
     * Returns whether this iterator has finished reading.
     * 
     * @return <code>true</code> if <code>finish</code> has completed,
     * <code>false</code> otherwise.
     */
    public synchronized boolean isFinished()
    {
      return mIsFinished;
    }
    
    /**
     * Sets the <code>NewDataListener</code> for the
     * <code>PacketBuffer</code> object, if none is set yet.
     */
    public void setNewDataListener(NewDataListener listener)
    {
      // Only the first listener set on the buffer is kept, and it is shared by all its iterators.
      if(packetBuffer.mNewDataListener == null)
      {
        synchronized(this)
        {
          packetBuffer.mNewDataListener = listener;
        }
      }
    }
    
    /**
     * Sets the owner of a buffer's iterator
     */
    public void setOwner(ConnectionID owner)
    {
      mOwner = owner;
    }
    
    /**
     * Retrieves the <code>ConnectionID</code>
     * of the owner of a buffer's iterator
     */
    public ConnectionID getOwner()
    {
      return mOwner;
    }
    
    /**
     * Returns the location from which this iterator is currently reading.
     */
    public int getReadIndex()
    {
      return mReadIndex;
    }

    /**
     * Method that lets you put a recently read packet back on the iterator
     */
    public void putBack(Packet packet) throws BadBufferStateException
    {
      // Only one packet can be held back; a second putBack() before next() throws.
      if (mHoldover != null)
      {
        throw new BadBufferStateException("Only one Packet may be put back at a time");
      }
      mHoldover = packet;
      mCurrent = packet;
    }
    
    public String toString()
    {
      StringBuffer s = new StringBuffer();
      s.append("Read index: ");
      s.append(mReadIndex);
      s.append("\n");
      s.append("hasNext: ");
      s.append(mHasNext);
      s.append("\n");
      s.append("Owner: ");
      s.append(mOwner);
      s.append("\n");
      s.append("Holdover: ");
      s.append(mHoldover);
      s.append("\n");
      s.append("Current: ");
      s.append(mCurrent);
      s.append("\n");
      return s.toString();
    }
    
    /**
     * Informs this iterator that its reader is waiting
     * for data.
     */
    public void setWaiting()
    {
      synchronized(packetBuffer)
      {
        packetBuffer.mWaiting = true;
      }
    }
  }
}
