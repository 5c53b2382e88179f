/*
 * Holds a capture device's current settings, its input names and its capability ranges. These are
 * filled from a reply or written back into one, while the request itself carries no fields.
 * parseReply walks the reply's children through handleItem, which stores scalar tags in fields and
 * hands the inputs and capabilities sections to handleInputs and handleCapabilities.
 * handleCapabilities calls handleCapability once per capability element. The two lists are only
 * appended to while parsing and are emptied only by reset.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.CaptureCapabilities;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * CaptureInfo command class 
 *  
 */ 
public class CaptureInfo extends Command 
{
    /**
     * Current settings start at NOT_SET (-200) and also take that value when a reply carries text
     * that parseInt cannot read.
     */
    protected int m_current_width;
    protected int m_current_height;
    /**
     * Kept in the integer units of the current_fps tag; getFramerate divides by 600 and
     * setFramerate(double) multiplies by 600.
     */
    protected int m_current_framerate;
    protected String m_current_input;
    protected String m_current_video_format;
    protected String m_current_analog_format;
    /**
     * Input names in the order they appear in the reply; parsing only appends, so reset must run
     * first to drop names from an earlier reply.
     */
    protected List<String> m_inputs;
    /**
     * Holds one entry per analog format rather than one per capability element: a capability
     * listing three formats becomes three entries that differ only in analog_format.
     */
    protected List<CaptureCapabilities> m_capabilities;
    
    @Override
    public void reset()
    {
        m_current_input = null;
        m_current_video_format = null;
        m_current_analog_format = null;
        m_current_width = NOT_SET;
        m_current_height = NOT_SET;
        m_current_framerate = NOT_SET;
        m_inputs.clear();
        m_capabilities.clear();
    }

    @Override
    public String getMessagePurpose() 
    {
        return "Now Retrieving Capture Settings";
    }

    @Override
    public String getCommandName() 
    {
        return "capture_info";
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException 
    {
        // reset is not called here, so earlier list entries carry over; every child, including
        // non-element nodes, goes to handleItem, where a text node's name matches no tag and is
        // skipped.
        NodeList items = parser.getChildNodes(parser.getReplyContent());
        for (int i = 0; i < items.getLength(); ++i)
        {
            handleItem(parser, items.item(i));
        }
    }
    
    protected void handleItem(MessageParser parser, Node contents) throws ParseException
    {
        // Each tag matches at most one branch; a repeated scalar tag overwrites the earlier value,
        // while a repeated inputs or capabilities section appends to the lists.
        String tag = contents.getNodeName();
        if (tag.equals("current_width"))
        {
            m_current_width = parseInt(parser.getTextValue(contents));
        }
        if (tag.equals("current_height"))
        {
            m_current_height = parseInt(parser.getTextValue(contents));
        }
        if (tag.equals("current_fps"))
        {
            m_current_framerate = parseInt(parser.getTextValue(contents));
        }
        if (tag.equals("current_input"))
        {
            m_current_input = parser.getTextValue(contents);
        }
        if (tag.equals("current_video_format"))
        {
            m_current_video_format = parser.getTextValue(contents);
        }
        if (tag.equals("current_analog_format"))
        {
            m_current_analog_format = parser.getTextValue(contents);
        }
        if (tag.equals("inputs"))
        {
            handleInputs(parser, contents);
        }
        if (tag.equals("capabilities"))
        {
            handleCapabilities(parser, contents);
        }
    }
    
    protected void handleInputs(MessageParser parser, Node contents) throws ParseException
    {
        // Whitespace and other non-element children are skipped, but any element other than input
        // aborts with ParseException, leaving the inputs read before it already added.
        NodeList items = parser.getChildNodes(contents);
        for (int i = 0; i < items.getLength(); ++i)
        {
            Node node = items.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            if (!node.getNodeName().equals("input"))
            {
                throw new ParseException("Invalid XML in device inputs");
            }
            m_inputs.add(parser.getTextValue(node));
        }
    }
    
    protected void handleCapability(MessageParser parser, Node contents) throws ParseException
    {
        NodeList items = parser.getChildNodes(contents);
        // The ranges are collected into one object and copied out per format only after all
        // children are read, so child order does not matter.
        CaptureCapabilities cap = new CaptureCapabilities();
        String format_list = null;
        for (int i = 0; i < items.getLength(); ++i)
        {
            Node node = items.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            String tag = node.getNodeName();
            if (tag.equals("max_width"))
            {
                cap.max_width = parseInt(parser.getTextValue(node));
            }
            if (tag.equals("max_height"))
            {
                cap.max_height = parseInt(parser.getTextValue(node));
            }
            if (tag.equals("min_width"))
            {
                cap.min_width = parseInt(parser.getTextValue(node));
            }
            if (tag.equals("min_height"))
            {
                cap.min_height = parseInt(parser.getTextValue(node));
            }
            if (tag.equals("width_granularity"))
            {
                cap.width_granularity = parseInt(parser.getTextValue(node));
            }
            if (tag.equals("height_granularity"))
            {
                cap.height_granularity = parseInt(parser.getTextValue(node));
            }
            if (tag.equals("max_frame_rate"))
            {
                cap.max_frame_rate = parseInt(parser.getTextValue(node));
            }
            if (tag.equals("min_frame_rate"))
            {
                cap.min_frame_rate = parseInt(parser.getTextValue(node));
            }
            if (tag.equals("analog_formats"))
            {
                format_list = parser.getTextValue(node);
            }
        }
        // Reversed frame rates are swapped, e.g. max 5 and min 30 become max 30 and min 5; an
        // unparseable max (NOT_SET, -200) is below any real min, so it is swapped too.
        if (cap.max_frame_rate < cap.min_frame_rate)
        {
            int x = cap.max_frame_rate;
            cap.max_frame_rate = cap.min_frame_rate;
            cap.min_frame_rate = x;
        }
        // Without an analog_formats child no entry is added, so the parsed ranges of that
        // capability are dropped.
        if (format_list != null)
        {
            // Splits on a comma plus any whitespace after it, so "A, B,C" yields A, B and C;
            // spaces before a comma stay with the preceding item.
            String[] formats = format_list.split(",\\s*");
            for (int x = 0; x < formats.length; ++x)
            {
                CaptureCapabilities copy = null;
                try 
                {
                    // Each format gets its own clone so that setting analog_format on one entry
                    // does not change the others.
                    copy = (CaptureCapabilities) cap.clone();
                }
                catch (CloneNotSupportedException e) 
                {
                    e.printStackTrace();
                }
                copy.analog_format = formats[x];
                m_capabilities.add(copy);
            }
        }        
    }
    
    protected void handleCapabilities(MessageParser parser, Node contents) throws ParseException
    {
        // Non-element nodes are skipped and any element not named capability throws
        // ParseException, after earlier capabilities were already added.
        NodeList items = parser.getChildNodes(contents);
        for (int i = 0; i < items.getLength(); ++i)
        {
            Node node = items.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            if (!node.getNodeName().equals("capability"))
            {
                throw new ParseException("Invalid XML in device list");
            }
            handleCapability(parser, node);
        }
    }
    
    /**
     * The request carries no parameters, so there is nothing to read; createMessage likewise adds
     * nothing and returns true.
     */
    @Override
    public void parseMessage(MessageParser parser) throws ParseException 
    {
    }

    @Override
    protected boolean createReply(MessagePrinter printer) 
    {
        // Writes the current settings, then one capability section per list entry, then the
        // inputs. Each entry prints its single analog_format under the analog_formats tag, so
        // handleCapability turns each printed section back into one entry.
        printer.addParameter("current_input", m_current_input);
        printer.addParameter("current_width", m_current_width);
        printer.addParameter("current_height", m_current_height);
        printer.addParameter("current_fps", m_current_framerate);
        printer.addParameter("current_video_format", m_current_video_format);
        printer.addParameter("current_analog_format", m_current_analog_format);
        printer.addOpenSection("capabilities");
        Iterator<CaptureCapabilities> i = m_capabilities.iterator();
        while (i.hasNext())
        {
            CaptureCapabilities cap = i.next();
            printer.addOpenSection("capability");
            printer.addParameter("min_width", cap.min_width);
            printer.addParameter("max_width", cap.max_width);
            printer.addParameter("width_granularity", cap.width_granularity);
            printer.addParameter("min_height", cap.min_height);
            printer.addParameter("max_height", cap.max_height);
            printer.addParameter("height_granularity", cap.height_granularity);
            printer.addParameter("max_frame_rate", cap.max_frame_rate);
            printer.addParameter("min_frame_rate", cap.min_frame_rate);
            printer.addParameter("analog_formats", cap.analog_format);
            printer.addCloseSection("capability");
        }
        printer.addCloseSection("capabilities");
        printer.addOpenSection("inputs");
        Iterator<String> j = m_inputs.iterator();
        while (j.hasNext())
        {
            String input = j.next();
            printer.addParameter("input", input);
        }
        printer.addCloseSection("inputs");
        return true;
    }
    
    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        return true;
    }

    public int getWidth() 
    {
        return m_current_width;
    }

    public void setWidth(int current_width) 
    {
        this.m_current_width = current_width;
    }

    public int getHeight() 
    {
        return m_current_height;
    }

    public void setHeight(int current_height) 
    {
        this.m_current_height = current_height;
    }

    /**
     * Divides the stored integer by 600, e.g. a stored 18000 gives 30.0; a NOT_SET value comes
     * back as -200/600, about -0.333.
     */
    public double getFramerate() 
    {
        return (double)m_current_framerate / (double)600;
    }

    public void setFramerate(double current_framerate) 
    {
        // Multiplies by 600 and truncates toward zero, e.g. 12.5 stores 7500 and 29.9999 stores
        // 17999 rather than 18000.
        this.m_current_framerate = (int)(current_framerate * (double)600);
    }
    
    public void setFramerate(int current_framerate)
    {
        // Stores the value unscaled, in current_fps units; a call with an int literal such as
        // setFramerate(30) picks this overload and stores 30, which getFramerate reports as 0.05.
        this.m_current_framerate = current_framerate;
    }
    
    public String getInput() 
    {
        return m_current_input;
    }

    public void setInput(String current_input) 
    {
        this.m_current_input = current_input;
    }

    public String getAnalogFormat() 
    {
        return m_current_analog_format;
    }

    public void setAnalogFormat(String current_analog_format) 
    {
        this.m_current_analog_format = current_analog_format;
    }

    public String getVideoFormat() 
    {
        return m_current_video_format;
    }

    public void setVideoFormat(String current_video_format) 
    {
        this.m_current_video_format = current_video_format;
    }

    public List<String> getInputs() 
    {
        // Returns the live list, so callers that add or remove entries change what createReply
        // prints.
        return m_inputs;
    }

    public void setInputs(List<String> inputs) 
    {
        // Keeps the caller's list itself; later parsing appends to it and reset clears it.
        this.m_inputs = inputs;
    }

    public List<CaptureCapabilities> getCapabilities() 
    {
        return m_capabilities;
    }

    public void setCapabilities(List<CaptureCapabilities> capabilities) 
    {
        this.m_capabilities = capabilities;
    }
    
    public CaptureInfo()
    {
        m_current_input = null;
        m_current_video_format = null;
        m_current_analog_format = null;
        m_current_width = NOT_SET;
        m_current_height = NOT_SET;
        m_current_framerate = NOT_SET;
        // The lists are created once here; reset only empties them and never replaces them.
        m_inputs = new LinkedList<String>();
        m_capabilities = new LinkedList<CaptureCapabilities>();
    }
}
