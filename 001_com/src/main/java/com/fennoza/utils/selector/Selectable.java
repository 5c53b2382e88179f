package com.fennoza.utils.selector;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

/**
 * An interface describing that an object operates as a Selectable and can use the Selectable methods.
 *
 */

public interface Selectable {
    /**
     * This is called when the Selector says that this socket is ready for a read.
     * This class should do its actual read API call here and process the read data.
     *
     * @param attachment The attachment made during the registration process.
     * @return The data was read, return true.
     */
    boolean doRead(Object attachment) throws IOException;

    /**
     * This is called when the Selector says that this socket is ready for a write.
     * This class should do its actual write API call here and process the write data.
     *
     * @param attachment The attachment made during the registration process.
     * @return The data was written, return true.
     */
    boolean doWrite(Object attachment) throws IOException;

    /**
     * This is called when the Selector says that this socket is ready for a finish connect
     * operation. This class should do its actual connect API call here.
     *
     * @param attachment The attachment made during the registration process.
     * @return The channel is now connected, return true.
     */
    boolean doConnect(Object attachment) throws IOException;

    /**
     * This is called when the Selector says that this socket is ready for an accept operation.
     * This class should do its actual accept API call here and create a new channel for the
     * client connection.
     *
     * @param attachment The attachment made during the registration process.
     * @return The client's connection was accpted, return true.
     */
    boolean doAccept(Object attachment) throws IOException;

    /**
     * Returns the selectable channel.
     *
     * @return the selectable channel, if any, which must be non-null.
     */
    public SelectableChannel getSelectableChannel();

    /**
     * Close the channel. If the channel is already closed this method has no effect.
     */
    public void close();

}
