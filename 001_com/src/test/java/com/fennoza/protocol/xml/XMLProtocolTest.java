/*
 * Checks the XML message layer end to end: a Hello command is printed as a message, fed to an
 * XMLProcessor whole, in chunks or byte by byte, and parsed back into an equal command, while
 * error responses, replies and unknown commands are recognised. Each compressor and decompressor
 * pair must give back the exact printed text. Each pair is used as a stateful unit: several
 * messages go through the same pair in order, and corrupt() decodes one good block before the
 * tampered one. The hello() fixture is the shared starting command, and each test builds its own
 * processor.
 */
package com.fennoza.protocol.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.compression.Deflate2XMLCompress;
import com.fennoza.protocol.xml.compression.Deflate2XMLDecompress;
import com.fennoza.protocol.xml.compression.Deflate3XMLCompress;
import com.fennoza.protocol.xml.compression.Deflate3XMLDecompress;
import com.fennoza.protocol.xml.compression.Deflate4XMLCompress;
import com.fennoza.protocol.xml.compression.Deflate4XMLDecompress;
import com.fennoza.protocol.xml.compression.HuffmanXMLCompress;
import com.fennoza.protocol.xml.compression.HuffmanXMLDecompress;
import com.fennoza.protocol.xml.compression.XMLCompress;
import com.fennoza.protocol.xml.compression.XMLDecompress;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XMLProtocolTest
{
    private static Hello hello()
    {
        Hello hello = new Hello();
        // The name holds '<', '&' and quote characters, so every test that round-trips this
        // command also checks that printing escapes them and parsing restores them.
        hello.setName("cam <1> & 'two'");
        hello.setRole("encoder");
        hello.setCompression("Deflate3, Huffman");
        hello.setSenderID(42);
        return hello;
    }

    @Test
    public void printedMessageFedInChunksComesBackAsTheSameCommand()
    {
        String text = hello().createMessage("enc1", "server");
        // The leading "junk" and the two copies back to back check that the processor skips bytes
        // before the first message and splits two messages that share one buffer.
        byte[] bytes = ("junk" + text + text).getBytes(StandardCharsets.UTF_8);

        XMLProcessor processor = new XMLProcessor();
        for (int i = 0; i < bytes.length; i += 7)
        {
            // The last chunk is trimmed to what remains: with 100 bytes, the chunk at i=98 is 2
            // bytes long.
            processor.parseBytes(bytes, i, Math.min(7, bytes.length - i));
            // The bound ignores the 4 junk bytes, so it is conservative: with a 300-character
            // text, the check runs at i=287 (294 bytes fed, first message still incomplete) and is
            // skipped from i=294.
            if (i + 7 < text.length())
                assertNull("nothing whole yet", processor.getNext());
        }

        // Both copies must come out in order, each with the same addressing and fields.
        for (int n = 0; n < 2; n++)
        {
            Message message = (Message) processor.getNext();
            assertEquals("hello", message.getCommandName());
            assertEquals("enc1", message.getFrom());
            assertEquals("server", message.getTo());
            Hello parsed = (Hello) message.createCommand();
            assertEquals("cam <1> & 'two'", parsed.getName());
            assertEquals("encoder", parsed.getRole());
            assertEquals("Deflate3, Huffman", parsed.getCompression());
            assertEquals(42, parsed.getSenderID());
        }
        // After the two messages the queue is empty; the junk produced nothing.
        assertNull(processor.getNext());
    }

    @Test
    public void nonAsciiTextSplitAcrossChunksComesBackWhole()
    {
        Hello hello = hello();
        // é takes two bytes and the CJK character three in UTF-8, so feeding one byte at a time
        // splits characters, and the processor must hold partial sequences until they are
        // complete.
        hello.setName("cam\u00e9ra \u6771");
        byte[] bytes = hello.createMessage("enc1", "server").getBytes(StandardCharsets.UTF_8);

        XMLProcessor processor = new XMLProcessor();
        for (int i = 0; i < bytes.length; i++)
            processor.parseBytes(bytes, i, 1);
        assertEquals("cam\u00e9ra \u6771", ((Hello) ((Message) processor.getNext()).createCommand()).getName());
    }

    @Test
    public void errorResponseIsRecognised()
    {
        // The response is built from a request so that it carries that request's command name and
        // addressing, which the asserts below check.
        Message request = new Message(hello(), "server", "enc1");
        String text = new Response(request, "not_authorized").createResponse();

        XMLProcessor processor = new XMLProcessor();
        processor.parseString(text);
        Response response = (Response) processor.getNext();
        assertEquals("not_authorized", response.getError());
        assertEquals("hello", response.getCommandName());
        assertEquals("enc1", response.getTo());
        assertEquals("server", response.getFrom());
        assertTrue(response.createCommand() instanceof Hello);

        // A normal reply from createReply also parses as a Response, but its error is null.
        processor.parseString(hello().createReply("server", "enc1"));
        assertNull(((Response) processor.getNext()).getError());
    }

    @Test
    public void deflateCodecsRoundTrip()
    {
        roundTrip(new Deflate2XMLCompress(), new Deflate2XMLDecompress());
        roundTrip(new Deflate3XMLCompress(), new Deflate3XMLDecompress());
        // Deflate4 is checked twice: once with the flag set on the compressor and once with it set
        // on the decompressor.
        roundTrip(new Deflate4XMLCompress(true), new Deflate4XMLDecompress());
        roundTrip(new Deflate4XMLCompress(), new Deflate4XMLDecompress(true));
    }

    @Test
    public void huffmanKeepsEveryCharacter()
    {
        roundTrip(new HuffmanXMLCompress(), new HuffmanXMLDecompress());

        Hello hello = hello();
        // Besides non-ASCII characters, the name ends in a surrogate pair, so the Huffman codec
        // must keep characters outside the basic plane.
        hello.setName("cam\u00e9ra \u6771 \ud83d\ude00");
        XMLProcessor processor = new XMLProcessor();
        processor.parseString(new HuffmanXMLDecompress().decompressXML(
            new HuffmanXMLCompress().compressXML(hello.createMessage("enc1", "server"))));
        assertEquals("cam\u00e9ra \u6771 \ud83d\ude00", ((Hello) ((Message) processor.getNext()).createCommand()).getName());
    }

    @Test
    public void shortMessagesSurviveDeflate3()
    {
        XMLCompress compress = new Deflate3XMLCompress();
        XMLDecompress decompress = new Deflate3XMLDecompress();
        // Both texts go through the same compressor and decompressor, so the second block is
        // decoded after the first has been.
        for (String text : new String[] { "<a/>", "<b/>" })
            assertEquals(text, decompress.decompressXML(compress.compressXML(text)));
    }

    private static void roundTrip(XMLCompress compress, XMLDecompress decompress)
    {
        // Three different messages pass through one pair in turn, so a codec that keeps state
        // between blocks must stay in step on both sides.
        for (int i = 0; i < 3; i++)
        {
            String text = hello().createMessage("enc" + i, "server");
            assertEquals(text, decompress.decompressXML(compress.compressXML(text)));
        }
    }

    @Test
    public void corruptedBlocksRaiseParseException()
    {
        // Deflate3 is corrupted at its first byte, and Deflate4 at its last byte (-1) and at its
        // fourth byte (3).
        corrupt(new Deflate3XMLCompress(), new Deflate3XMLDecompress(), 0);
        corrupt(new Deflate4XMLCompress(true), new Deflate4XMLDecompress(), -1);
        corrupt(new Deflate4XMLCompress(true), new Deflate4XMLDecompress(), 3);
    }

    /** Flips one byte (counted from the end when negative) of the second block. */
    private static void corrupt(XMLCompress compress, XMLDecompress decompress, int at)
    {
        String text = hello().createMessage("enc", "server");
        // One good block is compressed and decoded first, so the tampered block is the second one
        // the pair handles.
        decompress.decompressXML(compress.compressXML(text));
        byte[] block = compress.compressXML(text);
        // XOR with the non-zero 0x5A changes the byte whatever its value. For example, at = -1 on
        // a 40-byte block flips index 39.
        block[at < 0 ? block.length + at : at] ^= 0x5A;
        try
        {
            decompress.decompressXML(block);
            fail("corrupted block accepted");
        }
        catch (ParseException expected)
        {
        }
    }

    @Test(expected = ParseException.class)
    public void unknownCommandRaisesParseException()
    {
        XMLProcessor processor = new XMLProcessor();
        // The envelope is well formed, but its element names no known command, so ParseException
        // must be raised no later than createCommand.
        processor.parseString("<message from='a' to='b' version='200'>\n  <no_such_thing>\n  </no_such_thing>\n</message>\n");
        ((Message) processor.getNext()).createCommand();
    }
}
