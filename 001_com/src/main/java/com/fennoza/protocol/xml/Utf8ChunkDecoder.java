/*
 * Decodes a UTF-8 stream that arrives as a series of byte chunks, one call per chunk. Incomplete
 * trailing bytes are carried into the next call through m_pending. The decoder is never flushed,
 * so reset() is the only way to drop the carried bytes and state between streams.
 */
package com.fennoza.protocol.xml;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes UTF-8 that arrives in chunks. The trailing bytes of a character cut at the end of one
 * chunk are kept until the next chunk arrives; malformed input becomes the replacement character.
 */
public class Utf8ChunkDecoder
{
    private final CharsetDecoder m_decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput( CodingErrorAction.REPLACE )
            .onUnmappableCharacter( CodingErrorAction.REPLACE );
    
    private ByteBuffer m_pending = ByteBuffer.allocate( 0 );
    
    /**
     * Decoding consumes the buffer, leaving its position at the limit.
     */
    public String decode( ByteBuffer data )
    {
        ByteBuffer in = ByteBuffer.allocate( m_pending.remaining() + data.remaining() );
        in.put( m_pending ).put( data );
        in.flip();
        // One char per input byte is always enough for UTF-8, so decoding never stops short for
        // lack of output space.
        CharBuffer out = CharBuffer.allocate( in.remaining() );
        // With endOfInput false, an incomplete final sequence is left unread instead of being
        // replaced; e.g. the first two bytes of a three-byte character stay in the input.
        m_decoder.decode( in, out, false );
        m_pending = in.slice();
        out.flip();
        return out.toString();
    }
    
    public void reset()
    {
        m_pending = ByteBuffer.allocate( 0 );
        m_decoder.reset();
    }
}
