package com.fennoza.server.buffer.translator;

import com.fennoza.protocol.Packet;

import java.util.Enumeration;

/**
 * Singly linked list kept in descending compareTo order. A sentinel head node holds no packet. No
 * two stored packets compare equal, and the size never exceeds the capacity fixed at construction.
 */
public class SortedPacketSet 
{

    /**
     * Linked list head.
     */
    Node mHead;
    /**
     * Number of packets in list.
     */
    private int mUsed;
    /**
     * Capacity of the list.
     */
    private int mCapacity;


    /**
     * Constructor specifies the capacity of the list.
     *
     * @param capacity capacity of the list.
     */
    public SortedPacketSet(int capacity)
    {
        // Capacity must be at least one.
        if (capacity<=0)
            {
                throw new IllegalArgumentException("Illegal list size: "+capacity);
            }
        this.mCapacity = capacity;
        this.mHead = new Node();
        this.mUsed = 0;
    }

    /**
     * Return capacity of list.
     *
     * @return Return capacity of list.
     */
    public int capacity() { return mCapacity; }


    /**
     * Insert the packet into the list in sorted position.  If an equal packet
     * is already in the list, nothing is inserted.
     *
     * @param packet The packet to be inserted
     */
    public void insert(Packet packet)
    {
        // Throws once full, even when the packet is a duplicate that would not have been stored.
        if (mUsed==mCapacity)
            {
                throw new ArrayIndexOutOfBoundsException(String.valueOf(mUsed));
            }
        if (packet==null)
            {
                throw new IllegalArgumentException("null packet");
            }
        Node prev = mHead;  // eliminate head check by starting prev at head.
        Node curr = mHead.mNext;
        while (curr!=null)
            {
                // Keep walking while the stored packet compares greater, which keeps the list
                // descending.
                int comparison = curr.mPacket.compareTo(packet);
                if (comparison==0)   // packet already in list.
                    {
                        return;
                    }
                else
                if (comparison<0)   // passed it, insert here
                    {
                        break;
                    }
                prev = curr;
                curr = curr.mNext;
            }

        // Link in between prev and curr; curr is null when appending at the tail.
        Node newNode = new Node();
        newNode.mPacket = packet;
        newNode.mNext = curr;
        // prev is the head when inserting at the front
        prev.mNext = newNode;
        mUsed++;
    }

    /**
     * Does this packet exist in the list?
     *
     * @param packet the packet we're looking for
     * @return true if it exists in the list.
     */
    public boolean contains(Packet packet)
    {
        if (packet==null)
            {
                return false;
            }
        Node curr = mHead.mNext;
        while (curr!=null) {
            // Stops at the first smaller packet, since everything after it is smaller still.
            int comparison = curr.mPacket.compareTo(packet);
            if (comparison == 0)   // found
                {
                    return true;
                }
            else
                if (comparison < 0)   // past it
                    {
                        return false;
                    }
            // still in range, keep looking
            curr = curr.mNext;
        }
        return false;
    }

    /**
     * Remove packet from list.
     *
     * @param packet The packet to be removed.
     */
    public void remove(Packet packet)
    {
        if (packet==null)
            {
                return;
            }
        Node prev = mHead;
        Node curr = mHead.mNext;
        while (curr!=null) {
            int comparison = curr.mPacket.compareTo(packet);
            if (comparison == 0)   // found
                {
                    // Unlinks the match. Equal packets are never stored twice, so the next node
                    // compares smaller and ends the walk.
                    prev.mNext = curr.mNext;
                    mUsed--;
                }
            else
                if (comparison < 0)   // past it
                    {
                        return;
                    }
            // still in range, keep looking
            prev = curr;
            curr = curr.mNext;
        }
    }

    /**
     * Pop the first packet out of the list.
     *
     * @return the first packet, or null if the buffer is empty.
     */
    public Packet pop()
    {
        // pop off the head
        if (mHead.mNext == null)
            {
                return null;
            }
        Node node = mHead.mNext;
        // Takes the packet that compares greatest and decrements the count.
        mHead.mNext = mHead.mNext.mNext;
        mUsed--;
        if (node==null)
            {
                return null;
            }
        else
            {
                return node.mPacket;
            }
    }

    /**
     * Peek at the first packet in the list.
     *
     * @return the first packet, or null if the buffer is empty.
     */
    public Packet peek()
    {
        // return the head
        if (mUsed==0)
            {
                return null;
            }
        else
            {
                return mHead.mNext.mPacket;
            }
    }

    /**
     * Return number of packets in buffer.
     *
     * @return number of packets in buffer.
     */
    public int used() { return mUsed; }

    /**
     * Clear everything in the buffer
     */
    public void clear()
    {
        // Dropping the head link detaches every node at once.
        mHead.mNext = null;
        mUsed = 0;
    }

    /**
     * Enumerate packets out of the packet buffer.
     *
     * @return Enumeration of packets in buffer.
     */
    public Enumeration elements()
    {
        return new PacketEnumerator();
    }

    class Node
    {
        Packet mPacket;
        Node mNext;

        Node(){
        }

    }

    class PacketEnumerator implements Enumeration
    {
        private Node mCurrentNode;

        public PacketEnumerator()
        {
            // Starts at the sentinel, so the first nextElement returns the first real packet. It
            // walks the live list, so changes made during enumeration are visible.
            mCurrentNode = mHead;
        }

        public boolean hasMoreElements()
        {
            if (mCurrentNode.mNext!=null)
                {
                    return true;
                }
            else
                {
                    return false;
                }
        }

        public Object nextElement()
        {
            mCurrentNode = mCurrentNode.mNext;
            return mCurrentNode.mPacket;
        }
    }

}
