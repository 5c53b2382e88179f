/*
 * Holds a pan-tilt-zoom control command as a five-byte array and moves it to and from XML elements
 * named byte0 to byte4. The setters and getters read and write fixed positions in that array. Byte
 * 2 is shared: speed uses bits 0–1 and the custom value uses bits 4–7. parseMessage resets the
 * array before filling it, so any byte element that is absent comes back as zero.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PTZControl extends Command
    {
	/**
	 * The first eight values are single bits from 1 up to 128, and the values from 17 onward count
	 * up by one. The cast on 128 stores -128, because a Java byte is signed.
	 */
	public enum OperationType 
		{
		 PTZ_Stop			 ((byte)0)
		,PTZ_TiltUp			 ((byte)1)
		,PTZ_TiltDown		 ((byte)2)
		,PTZ_PanLeft		 ((byte)4)
		,PTZ_PanRight		 ((byte)8)
		,PTZ_ZoomTele		 ((byte)16)
		,PTZ_ZoomWide		 ((byte)32)
		,PTZ_GoToPreset		 ((byte)64)
		,PTZ_SetPreset		 ((byte)128)
		,PTZ_FocusNear		 ((byte)17)
		,PTZ_FocusFar		 ((byte)18)
		,PTZ_AutoFocusToggle ((byte)19)
		,PTZ_IrisOpen		 ((byte)20)
		,PTZ_IrisClose		 ((byte)21)
		,PTZ_AutoIrisToggle	 ((byte)22)
		,PTZ_BacklightToggle ((byte)23)
		,PTZ_AuxOn			 ((byte)24)
		,PTZ_AuxOff			 ((byte)25)
		,PTZ_FocusSpeed		 ((byte)26)
		,PTZ_ZoomSpeed		 ((byte)27)
		,PTZ_ClearPreset     ((byte)28)
		,PTZ_Home		     ((byte)29)
		,PTZ_AnalysisBrightness		     ((byte)30)
		;

		  private OperationType( byte b )
			{
			  val= b;
			}

		  private byte val;
		  public byte getVal()
			{
			  return val;
			}
		}

    /**
     * Returns the live array, so writes through it change this command.
     */
    public byte[] getCommandStructure()
        {
        return commandStructure;
        }

    /**
     * Every accessor below indexes up to position 4, so the array must hold at least five bytes or
     * they throw ArrayIndexOutOfBoundsException.
     */
    public void setCommandStructure(byte[] commandStructure)
        {
        this.commandStructure = commandStructure;
        }

    public void setMagic(byte magic)
        {
        commandStructure[0]=magic;
        }

    public byte getMagic()
        {
        return commandStructure[0];
        }

    public void setOperation(byte operation)
        {
        commandStructure[1] = operation;
        }

    public byte getOperation()
        {
        return commandStructure[1];
        }

    public void setSpeed(byte speed)
        {
        // Clears bits 0–1 and keeps bits 2–7, so the custom nibble survives. For example, speed 6
        // is masked to 6&3 = 2, and only that 2 is ORed in.
        commandStructure[2] &= 0xfc;
        commandStructure[2] |= speed&3; // speed occupies the lowest two bits
        }

    public byte getSpeed()
        {
        return (byte)(commandStructure[2]& 3);
        }

    public void setCustom(byte custom)
        {
        // Only bits 4–7 are replaced. The compound assignment narrows to a byte, so shifted bits
        // above bit 7 are dropped. For example, custom 0x1A becomes 0x1A0 and is stored as 0xA0.
        commandStructure[2] &= 0x0f ; // lower four bits keep their value
        commandStructure[2] |= custom << 4;
        }

    public byte getCustom()
        {
        // The byte is sign-extended to int before the shift. The &15 keeps only the original bits
        // 4–7, so 0xA5 (-91) gives 10 and not a negative number.
        return (byte)(commandStructure[2]>>> 4& 15);
        }

    public void setPreset (byte preset)
        {
        commandStructure[3] = preset;
        }

    public byte getPreset()
        {
        return commandStructure[3];
        }

    public void setAddress (byte address)
        {
        commandStructure[4] = address;
        }

    public byte getAddress()
        {
        return commandStructure[4];
        }

    @Override
    public void reset()
        {
        // Allocates a fresh zeroed array rather than clearing the old one, so an array taken
        // earlier from getCommandStructure keeps its old contents.
        commandStructure = new byte[5];
        }

    @Override
    public String getMessagePurpose()
        {
        return "Execute PTZ Control";
        }

    @Override
    public String getCommandName()
        {
        return "ptz_control";
        }

    @Override
    protected boolean createReply(MessagePrinter m)
        {
        return false;
        }

    @Override
    public boolean createMessage(MessagePrinter m)
        {
        // Each raw signed byte goes to the printer's unsigned form in a fixed order from byte0 to
        // byte4.
        m.addParameterAsUnsigned( "byte0", commandStructure[0]) ;
        m.addParameterAsUnsigned( "byte1", commandStructure[1]) ;
        m.addParameterAsUnsigned( "byte2", commandStructure[2]) ;
        m.addParameterAsUnsigned( "byte3", commandStructure[3]) ;
        m.addParameterAsUnsigned( "byte4", commandStructure[4]) ;

        return true;
        }

    @Override
    public void parseReply(MessageParser p) throws ParseException
        {

        }

    @Override
    public void parseMessage(MessageParser p) throws ParseException
        {
        // Resetting first means any byteN element missing from the message leaves a zero. Elements
        // can come in any order, a repeated name keeps the last value, and unknown names are
        // ignored.
        reset();
        NodeList lst = p.getChildNodes(p.getMessageContent());

        for (int i = 0; i < lst.getLength(); i++)
            {
            Node n = lst.item(i);
            if(n !=null)
            if(n.getNodeType() == Node.ELEMENT_NODE)
                {
                String k = (n.getNodeName());
                if (k.equals("byte0")) commandStructure[0] = parseByte(p.getTextValue(n));
                if (k.equals("byte1")) commandStructure[1] = parseByte(p.getTextValue(n));
                if (k.equals("byte2")) commandStructure[2] = parseByte(p.getTextValue(n));
                if (k.equals("byte3")) commandStructure[3] = parseByte(p.getTextValue(n));
                if (k.equals("byte4")) commandStructure[4] = parseByte(p.getTextValue(n));
                }
            }
        }

    private byte[] commandStructure = new byte[5];

    /**
     * As a signed Java byte this equals -86, which is the value getMagic returns when the first
     * byte holds it.
     */
    public static final byte MAGIC_NUMBER = (byte)170; //0xaa

    }
