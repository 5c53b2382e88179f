/*
 * Binds a multicast channel, checks that a read with nothing received returns null, and closes the
 * channel in finally even when the assertion fails.
 */
package com.fennoza.protocol.udp;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class MulticastChannelTest {

    @Test
    public void readPacketReturnsNullWhenNothingReceived() throws Exception {
        MulticastChannel channel = new MulticastChannel();
        channel.bind();
        try {
            assertNull(channel.readPacket());
        } finally {
            channel.close();
        }
    }
}
