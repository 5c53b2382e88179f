/*
 * Base for commands whose XML carries a list of connection profiles. Parsing goes from
 * parseSettings to parseProfiles to handleItem for each profile element, and handleItem appends to
 * the shared m_profiles list. transferProfilesToXML writes the same list back inside a profiles
 * section.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the base class for any Commands which need to
 * send or receive a list of Profile objects in their XML
 */
public abstract class Profiles extends Command
    {
    protected List<ConnectionProfile> m_profiles = new LinkedList<ConnectionProfile>();
    public Profiles()
               {
               }
    @Override
    public void reset()
        {
        m_profiles.clear();
        }
    /**
     * Treats each element child of lst as a settings element and passes its children on for
     * profile parsing. Text nodes between elements are skipped.
     */
    public void parseSettings( MessageParser p,NodeList lst ) throws ParseException
        {
        for (int i = 0; i < lst.getLength(); i++)
            {
            Node n = lst.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                // <settings>
                NodeList settingsChildren = p.getChildNodes(n);

                // profiles Children
                parseProfiles( p,settingsChildren );
                }
            }
        }

    public void transferProfilesToXML( MessagePrinter m )
        {
        // If either the list or the printer is null, nothing is written, not even the empty
        // section.
        if (m_profiles != null && m != null)
            {
            m.addOpenSection("profiles");
            for (ConnectionProfile cp : m_profiles)
                cp.createXML(m);
            m.addCloseSection("profiles");
            }
        }

    /**
     * Maps -200 to null, 1 to "true" and any other value to "false".
     */
    public String boolToString(int b)
        {
        if (b == -200)
            return null;

        return Boolean.toString(b == 1 ? true : false);
        }

    public void parseProfiles(MessageParser p,NodeList lst) throws ParseException
        {
        for (int i = 0; i < lst.getLength(); i ++)
            {
            //profile
            Node n = lst.item(i);

            // There is no node type check here, but text nodes have names such as "#text", so only
            // elements named profile get through.
            String k = n.getNodeName();

            if (k.equals("profile")) // settings/profiles/profile
                {
                handleItem(p,n);
                }
            }
        }

    protected void handleItem(MessageParser p,Node n) throws ParseException
        {
        // A profile whose parsed name is null or empty is dropped, so every kept profile has a
        // non-empty name.
        ConnectionProfile cp = new ConnectionProfile();
        cp.parseXML(n);
        if (cp.getName() != null && cp.getName().length() > 0)
            m_profiles.add(cp);
        }

    public List<ConnectionProfile> getProfiles()
        {
        return m_profiles;
        }

    /**
     * Stores the caller's list itself, so later changes made by the caller show up here.
     */
    public void setProfiles(List<ConnectionProfile> profiles)
        {
        m_profiles = profiles;
        }
    }
