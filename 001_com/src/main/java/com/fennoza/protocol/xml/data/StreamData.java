/*
 * Holds one stream's name, bandwidth range, profile, signal and access settings, read from and
 * written to a stream XML section. parseXML sets a field for each known child tag, createXML
 * writes them back, equals compares every field, and clone copies each field into a new instance.
 * encoder_name is used by equals and clone, but the XML methods neither read nor write it.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamData implements Data, Serializable {

    public String name = "";
    public String encoder_name = "";
    public int min_bw = 0;
    public int max_bw = 0;
    public String profile = null;
    public int signal = -1;

    /**
     * The encryption setting of this stream.
     */
    public String encryption = null;

    /**
     * This specifies who can view the video archive of this stream.
     */
    public String view_archive = null;

    /**
     * This specifies who can record the stream.
     */
    public String allow_record = null;

    /**
     * Is this StreamData equal to another?
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof StreamData)) {
            return false;
        }

        // Check key members for equality. Using equals(), so nulls are ok.
        StreamData data = (StreamData) other;
        return equals(name, data.name) && equals(encoder_name, data.encoder_name) 
        	&& min_bw == data.min_bw
            && max_bw == data.max_bw && equals(profile, data.profile) 
            && signal == data.signal
            && equals(encryption, data.encryption) && equals(view_archive, data.view_archive) 
            && equals(allow_record, data.allow_record);
    }

    @SuppressWarnings("static-method")
	private boolean equals(Object obj1, Object obj2) {
    	if (obj1 == null && obj2 == null) {
    		return true;
    	}
    	if (obj1 != null && obj2 != null) {
    		return obj1.equals(obj2);
    	}
    	return false;
    }

    /**
     * Create XML
     */
    public void createXML(MessagePrinter printer) {
        printer.addOpenSection("stream");
        printer.addParameter("name", name);
        // Bandwidth is written as max then min, and only when both are above zero. For example,
        // max 2000 and min 500 give "2000,500".
        if (min_bw > 0 && max_bw > 0) {
            printer.addParameter("bw", max_bw + "," + min_bw);
        }
        printer.addParameter("profile", profile);
        // The default of -1, and any zero or negative signal, is left out of the output.
        if (signal > 0) {
            printer.addParameter("signal", signal);
        }
        printer.addParameter("enc", encryption);
        printer.addParameter("view_archive", view_archive);
        printer.addParameter("allow_record", allow_record);

        printer.addCloseSection("stream");
    }

    /**
     * The key is the stream name
     */
    public Object getKey() {
        // The name is the key; it defaults to an empty string.
        return name;
    }

    /**
     * Parse the XML
     */
    public boolean parseXML(Node node) {
        if (node == null) {
            return false;
        }

        // Fields are not reset first, so tags missing from this node keep whatever values the
        // object already had.
        NodeList children = node.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); ++i) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String tag = n.getNodeName();
                if (tag.equals("name")) {
                    name = Command.getNodeStringValue(n);
                } else if (tag.equals("bw")) {
                    // Splitting on a comma plus optional spaces accepts "2000, 500" as well as
                    // "2000,500". The first part becomes max_bw and the second min_bw, matching
                    // the order createXML writes.
                    String[] bw = Command.getNodeStringValue(n).split(",\\s*");
                    // Any other number of parts leaves both bandwidth values as they were.
                    if (bw != null && bw.length == 2) {
                        max_bw = Command.parseInt(bw[0]);
                        min_bw = Command.parseInt(bw[1]);
                    }
                } else if (tag.equals("profile")) {
                    profile = Command.getNodeStringValue(n);
                } else if (tag.equals("signal")) {
                    signal = Command.getNodeIntValue(n);
                } else if (tag.equals("enc")) {
                    encryption = Command.getNodeStringValue(n);
                } else if (tag.equals("view_archive")) {
                    view_archive = Command.getNodeStringValue(n);
                } else if (tag.equals("allow_record")) {
                    allow_record = Command.getNodeStringValue(n);
                }
            }
        }

        return true;
    }

    /**
     * Clones this StreamData object
     */
    public Data clone() {
        // Strings are shared rather than copied, which is enough because String is immutable.
        StreamData data = new StreamData();
        data.name = this.name;
        data.encoder_name = this.encoder_name;
        data.min_bw = this.min_bw;
        data.max_bw = this.max_bw;
        data.profile = this.profile;
        data.signal = this.signal;
        data.encryption = this.encryption;
        data.view_archive = this.view_archive;
        data.allow_record = this.allow_record;
        return data;
    }
}
