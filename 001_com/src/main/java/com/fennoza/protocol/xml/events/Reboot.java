package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Reboot class is used to represent the reboot command.
 *
 */
@PermissionRequired(list = Permission.PermissionType.REBOOT_ENCODER)
public class Reboot extends Event {
	
	/**
	 * The type attribute of reboot command
	 */
    protected String       type = null;
    
    /**
     * Default constructor
     */
    public Reboot() {
        // Reboot requires the REBOOT_ENCODER permission through the class annotation; the
        // constructor itself adds no state.
        super();
    }

    @Override
    public void reset() {
        // Clears the only field, so a reset reboot command is written with no type parameter.
        type = null;
    }

    public String getCommandName() {
        return "reboot";
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        // The type parameter is optional and is left out entirely while type is null.
        if (type != null)
            msg.addParameter("type", type);
        return true;
    }

    public void parseEvent(MessageParser msg) throws ParseException {
        // The type field is not cleared first, so a message with no type element keeps any earlier
        // value. If type appears more than once, the last one wins.
        Node cmd_node = msg.getMessageContent();
        NodeList children = msg.getChildNodes(cmd_node);

        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            String current_node_name = node.getNodeName();

            if (current_node_name.equals("type")) {
                type = msg.getTextValue(node);
            }
        }
    }
    
    /**
     * Set the type of reboot using string
     * @param type type of reboot
     */
    public void setType(String type){
    	this.type =  type;
    }
    
    /**
     * Get String representation of reboot type.
     * @return String representation of reboot type
     */
    public String getType() {
    	return type;
    }
}
