/*
 * Lists the audio codecs a peer supports, each as a codec name with one or more modes. The list is
 * kept flat, with one AudioCodecConfig per name and mode. createReply groups the list by name into
 * audio_codec sections, with one mode parameter per entry, and parseReply rebuilds the flat list
 * from those sections. Returned lists are new lists, so adding to or removing from them leaves the
 * stored list unchanged.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.configuration.AudioCodecConfig;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AudioCodecInfo extends Command 
{
    private LinkedList<AudioCodecConfig> m_codecs;

    public AudioCodecInfo() 
    {
        m_codecs = new LinkedList<AudioCodecConfig>();
    }
    
    @Override
    public void reset() 
    {
        m_codecs = new LinkedList<AudioCodecConfig>();
    }

    @Override
    public String getMessagePurpose() {
        return "Retrieving available audio codecs";
    }
    
    @Override
    public String getCommandName() {
        return "audio_codec_info";
    }
    
    public void setAudioCodecs(List<AudioCodecConfig> list)
    {
        // The caller's list is copied, so later changes to it do not reach this command. A null
        // list makes the LinkedList constructor throw NullPointerException.
        m_codecs = new LinkedList<AudioCodecConfig>(list);
    }
    public List<AudioCodecConfig> getAllAudioCodecs()
    {
        return new LinkedList<AudioCodecConfig>(m_codecs);
    }
    public List<String> getCodecNames()
    {
        List<String> codecs = new LinkedList<String>();
        for (AudioCodecConfig acc: m_codecs)
        {
            // Keeps names in first-seen order and drops repeats using exact, case-sensitive
            // equality, whereas getAudioCodecs matches names while ignoring case.
            if (!codecs.contains(acc.codec_name))
                codecs.add(acc.codec_name);
        }
        return codecs;
    }
    public List<AudioCodecConfig> getAudioCodecs(String codec)
    {
        if (codec == null)
            return null;
        LinkedList<AudioCodecConfig> codecs = new LinkedList<AudioCodecConfig>();
        for (AudioCodecConfig acc: m_codecs)
        {
            if (codec.equalsIgnoreCase (acc.codec_name))
                codecs.add(acc.clone());
        }
        return codecs;
    }

    @Override
    protected boolean createReply(MessagePrinter printer) 
    {
        // Example: entries AMR with mode a and amr with mode b give two names. Each of the two
        // sections then lists both modes, because getAudioCodecs ignores case.
        List<String> names = getCodecNames();
        for (String n: names)
        {
            List<AudioCodecConfig> codecs = getAudioCodecs(n);
            printer.addOpenSection("audio_codec");
            printer.addParameter("name", n);
            for (AudioCodecConfig acc: codecs)
            {
                printer.addParameter("mode", acc.getMode());
            }
            printer.addCloseSection("audio_codec");
        }
        return true;
    }
    
    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException 
    {
        NodeList nlst = parser.getChildNodes(parser.getReplyContent());
        for (int i=0; i < nlst.getLength(); i++)
        {
            Node node = nlst.item(i);
            String elm = node.getNodeName();
            if (elm.equals("audio_codec")) 
                parseAudioCodec(parser, node);
        }
    }

    private void parseAudioCodec(MessageParser parser, Node contents) throws ParseException
    {
        NodeList nlst = parser.getChildNodes(contents);
        // Each mode is tied to the most recent name seen earlier in the same section. A mode that
        // comes before any name element is parsed with an empty codec name.
        String codec_name = "";
        for (int i=0; i<nlst.getLength(); i++) 
        {
            Node node = nlst.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) 
            {
                String elm = node.getNodeName();
                if (elm.equals("name"))
                    codec_name = parser.getTextValue(node);
                else if (elm.equals("mode"))
                {
                    String mode = parser.getTextValue(node);
                    AudioCodecConfig acc = new AudioCodecConfig();
                    // Entries whose mode string parseModeString rejects are skipped rather than
                    // raising an error.
                    if (acc.parseModeString(codec_name, mode))
                        m_codecs.add(acc);
                }
            }
        }
    }
    
    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
    }

}
