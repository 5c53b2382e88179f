/*
 * Abstract, serializable base for camera control data whose concrete class depends on a protocol
 * version. getInstance selects the subclass for a version, and each subclass parses itself from
 * XML, writes itself through a MessagePrinter and copies values from another instance with set or
 * assign.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.io.Serializable;

import org.w3c.dom.Node;

public abstract class CameraControlData
    implements Serializable
{

    public static CameraControlData getInstance(int version)
    {
        // Only versions 200 and 201 have a subclass; any other value, e.g. 202, returns null, so
        // callers must check the result.
        switch (version)
        {
        case 200:
            return new CameraControlData200();
        case 201:
            return new CameraControlData201();
        default:
            return null;
        }
    }


    public abstract void parseXML(MessageParser parser, Node n)
        throws ParseException;

    public abstract void createXML(MessagePrinter printer,
        boolean sectionName);


    public abstract void set(CameraControlData cd);


    public abstract void assign(CameraControlData cd);
}
