package com.fennoza.utils.selector;

import java.nio.channels.SelectableChannel;

/**
 *  This interface must be implemented to provide directions for communicating with the
 *  Selector. This class might be implemented by the Selector that is being used by this
 *  implementation.
 *
 */
public interface SelectorInterface {
    /**
     * Register the channel with the selector.
     *
     * @param channel         The channel to register.
     * @param interest_ops    The interest ops to add to the channel. (One per channel)
     * @param attachment      The attachment to the channel registration.
     */
    public void registerChannel(SelectableChannel channel, int interest_ops, Object attachment) throws RegisterChannelException;

    /**
     * Get the current interest ops for this channel.
     * @param channel         The channel to retrieve the interest ops for.
     */
    public int getInterestOps(SelectableChannel channel);

    /**
     * Set the current interest ops for this channel.
     *
     * @param channel         The channels interest ops should be changed.
     * @param interest_ops    The interest ops to add to the channel.
     */
    public void setInterestOps(SelectableChannel channel, int interest_ops);

    /**
     * Remove the channel from the selector.
     *
     * @param channel  The channel to remove.
     */
    public void removeChannel(SelectableChannel channel);
}
