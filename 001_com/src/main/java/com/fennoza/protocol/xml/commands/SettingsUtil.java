/*
 * Converts settings between DOM nodes, flat name/value maps, a settings cache and message printer
 * output, and packs integer lists into compact strings. The transferToXML overloads write
 * ServerSettings, EncoderSettings (with an optional name filter and a nested camera_profiles
 * section) or any DOM subtree into a MessagePrinter. transferFromXML and transferFromCache fill
 * ServerSettings or EncoderSettings back from a DOM node or a SettingsCache. Throughout, -200
 * marks a missing or unparseable number: getInt, getLong and getBoolAsInt return it, and
 * intToString and longToString turn it back into null. differenceCode/differenceDecode and
 * runLengthEncode/runLengthDecode are inverse pairs for integer lists.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.data.ServerSettings;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.configuration.BadCacheNodeException;
import com.fennoza.utils.configuration.CacheInvalidException;
import com.fennoza.utils.configuration.SettingNode;
import com.fennoza.utils.configuration.SettingsCache;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds utility methods to translate a collection of settings to and from a representation of the protocol messages which ultimately contain them.
 */
public class SettingsUtil {
    /**
     * Copies the server settings map into XML.
     * 
     * @param server
     *            Server settings to use
     * @param printer
     *            Puts the settings into this printer
     */
    public static void transferToXML(ServerSettings server, MessagePrinter printer) {
        // A null server leaves the printer untouched.
        if (server != null) {
            transferToXML(server.m_settings, printer);
        }
    }

    /**
     * Copies this settings map into XML.
     * 
     * @param settings
     *            Server settings to use
     * @param printer
     *            Puts the settings into this printer
     */
    private static void transferToXML(LinkedHashMap<String, String> settings, MessagePrinter printer) {
        if (settings != null && printer != null) {
            Iterator<String> i;

            // LinkedHashMap iterates in insertion order, so parameters are printed in the order
            // the settings were stored, for example the document order transferFromXML read them
            // in.
            for (i = settings.keySet().iterator(); i.hasNext(); ) {
                String key = i.next();

                printer.addParameter(key, settings.get(key), true);
            }
        }
    }

    /**
     * Takes a DOM node looking for settings and attempts to put them into the printer.
     * 
     * @param settings
     *            The settings to transfer
     * @param printer
     *            Puts the settings into this printer
     */
    public static void transferToXML(Node settings, MessagePrinter printer) {
        // Nothing is printed when either argument is null.
        if (settings == null || printer == null) {
            return;
        }

        NodeList children = settings.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);

            // Only element children are considered; text, comments and whitespace between elements
            // are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // An element with no child elements becomes one parameter holding its text value
                // and attributes. An element with child elements becomes a section with the same
                // name and attributes, and its children are written by recursion, so a branch's
                // own text between children is not copied. E.g. <a x="1"><b>2</b></a> gives
                // section a with attribute x=1 containing parameter b = 2.
                if (!hasChildElements(n)) {
                    printer.addParameter(n.getNodeName(), Command.getNodeStringValue(n), getAttribs(n), true);
                } else {
                    printer.addOpenSection(n.getNodeName(), getAttribs(n), false);
                    transferToXML(n, printer);
                    printer.addCloseSection(n.getNodeName());
                }
            }
        }
    }

    /**
     * Returns true if this node has child element nodes.
     * 
     * @param n
     *            Node we want to look at
     */
    private static boolean hasChildElements(Node n) {
        // Text-only and empty elements have no element children, so they count as leaves.
        NodeList children = n.getChildNodes();
        int elements = 0;

        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements++;
            }
        }

        return (elements > 0);
    }

    /**
     * Returns a Map of attributes from a node.
     * 
     * @param node
     *            Node we want to read from
     */
    private static Map<String, String> getAttribs(Node node) {
        if (node == null) {
            return null;
        }

        // Attributes are non-null only for element nodes; both callers in this class pass
        // elements, so a map, possibly empty, is normally returned.
        NamedNodeMap attribs = node.getAttributes();

        if (attribs != null) {
            // LinkedHashMap keeps the attributes in the NamedNodeMap's index order.
            Map<String, String> map = new LinkedHashMap<String, String>();

            for (int i = 0; i < attribs.getLength(); i++) {
                Node n = attribs.item(i);

                if (n != null) {
                    map.put(n.getNodeName(), n.getNodeValue());
                }
            }

            return map;
        }

        return null;
    }

    /**
     * Copies the settings map into XML.
     * 
     * @param sets
     *            Encoder settings to use
     * @param filter
     *            If non-null, specifies a list of settings that should be transferred. Otherwise, all settings are transferred.
     * @param printer
     *            Puts the settings into this printer
     */
    public static void transferToXML(EncoderSettings sets, List<String> filter, MessagePrinter printer) {
        if (sets == null || printer == null) {
            return;
        }

        // Plain settings are written first, then the camera profile section after them.
        for (Iterator<String> i = sets.getSettings().iterator(); i.hasNext(); ) {
            String setting = i.next();

            if (shouldTransfer(setting, filter)) {
                printer.addParameter(setting, sets.get(setting), true);
            }
        }

        // The camera_profiles section is emitted only when the filter is null or names
        // "camera_profiles" and at least one profile exists. Each profile writes its own XML
        // inside it, so an empty list produces no empty section.
        if ((filter == null || filter.contains("camera_profiles")) && (sets.camera_profiles != null) && (sets.camera_profiles.size() > 0)) {
            printer.addOpenSection("camera_profiles");

            for (Iterator<CameraProfileData> i = sets.camera_profiles.iterator(); i.hasNext(); ) {
                CameraProfileData cpd = i.next();

                cpd.createXML(printer);
            }

            printer.addCloseSection("camera_profiles");
        }
    }

    /**
     * Returns true if this settings value should be transferred based on the provided filter.
     * 
     * @param param
     *            Value that we may want to transfer
     * @param filter
     *            Our filter
     */
    private static boolean shouldTransfer(String param, List<String> filter) {
        // A null filter passes every name, and a null name always passes. With a filter of ["a"],
        // "a" is transferred and "b" is not.
        if (filter == null || param == null) {
            return true;
        }

        return filter.contains(param);
    }

    /**
     * Converts this number into a string, returns null if number is -200.
     * 
     * @param number
     *            Integer to convert to string
     */
    public static String intToString(int number) {
        // -200 is the unset sentinel: 15 gives "15", while -200 gives null.
        return (number == -200) ? null : Integer.toString(number);
    }

    /**
     * Fetches this integer.
     * 
     * @param settings
     *            Settings map we want to read from
     * @param desired
     *            Key of the value we want from this map
     * @return Fetched value
     */
    public static int getInt(LinkedHashMap<String, String> settings, String desired) {
        // The map must not be null; the lookup on a null map throws NullPointerException.
        String s = settings.get(desired);

        // A missing key gives -200 without a warning; "42" gives 42.
        if (s == null) {
            return -200;
        }

        try {
            // Non-numeric text and values outside int range, such as "3000000000", throw
            // NumberFormatException and end up as -200 with a warning.
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            Slf4jLoggerManager.getSystemLogger().warn("SettingsUtil failed to parse number '" + s + "'");

            return -200;
        }
    }

    /**
     * Converts this long into a string, returns null if it is -200.
     * 
     * @param number
     *            Long to convert to string
     */
    public static String longToString(long number) {
        return (number == -200) ? null : Long.toString(number);
    }

    /**
     * Fetches this long.
     * 
     * @param settings
     *            Settings map we want to read from
     * @param desired
     *            Key of the value we want from this map
     * @return Fetched value
     */
    public static long getLong(LinkedHashMap<String, String> settings, String desired) {
        String s = settings.get(desired);

        if (s == null) {
            return -200;
        }

        try {
            // Same scheme as getInt but over the long range; text that fails to parse is logged
            // and becomes -200.
            return Long.parseLong(s);
        } catch (NumberFormatException nfe) {
            Slf4jLoggerManager.getSystemLogger().warn("SettingsUtil failed to parse long number '" + s + "'");

            return -200;
        }
    }

    /**
     * Fetches this string value from the map.
     * 
     * @param settings
     *            Settings map we want to read from
     * @param desired
     *            Key of the value we want from this map
     * @return Fetched value
     */
    public static String getString(LinkedHashMap<String, String> settings, String desired) {
        return settings.get(desired);
    }

    /**
     * Returns this bool as an int.
     * 
     * @param settings
     *            Settings map we want to read from
     * @param desired
     *            Key of the value we want from this map
     * @return Fetched value
     */
    public static int getBoolAsInt(LinkedHashMap<String, String> settings, String desired) {
        String setting = getString(settings, desired);

        // Tri-state result: a missing key gives -200, "true" in any letter case gives 1, and any
        // other text, such as "yes", gives 0.
        return (setting == null) ? -200 : (setting.equalsIgnoreCase("true") ? 1 : 0);
    }

    /**
     * Takes XML settings and attempts to put them into the map.
     * 
     * @param server_settings
     *            The map to contain the settings after parsing
     * @param settings
     *            The settings to transfer
     */
    public static void transferFromXML(ServerSettings server_settings, Node settings) {
        if (server_settings == null || server_settings.m_settings == null || settings == null) {
            return;
        }

        // The map is cleared first, so afterwards it holds only what this node supplies, even if
        // that is nothing.
        server_settings.m_settings.clear();

        NodeList children = settings.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String name = n.getNodeName();
                String value = Command.getNodeStringValue(n);

                // Elements with an empty name or empty text are dropped. A repeated name
                // overwrites the earlier value but keeps the position of its first insertion.
                if ((name != null && name.length() > 0) && (value != null && value.length() > 0)) {
                    server_settings.m_settings.put(name, value);
                }
            }
        }
    }

    /**
     * Checks to see if this name/value pair is one to be consumed by the protocol version 200 camera control section.
     * 
     * @param new_settings
     *            The new camera information we are creating
     * @param name
     *            The name of the parameter we just parsed
     * @param value
     *            The value of the parameter we just parsed
     * @return true if the name was consumed, false if we ignored it
     */
    public static boolean checkV200CameraControl(CameraProfileData new_settings, String name, String value) {
        // name must not be null, since it is compared with equals before anything else.
        if (name.equals("camera_control")) {
            new_settings.ptz_enabled = Command.parseBoolean(value);
        } else if (name.equals("camera_baud_rate")) {
            new_settings.baud_rate = Command.parseInt(value);
        } else if (name.equals("camera_serial_port")) {
            new_settings.serial_port = value;
        } else if (name.equals("camera_type")) {
            new_settings.type = value;
        } else if (name.equals("camera_num_presets")) {
            new_settings.presets.setMaxPresets(Command.parseInt(value));
        } else if (name.startsWith("preset_")) {
            // For "preset_3" the substring starts at index 7, giving "3" and id 3; the startsWith
            // check already guarantees the underscore.
            String id_str = name.substring("preset".length() + 1);
            int id = Command.parseInt(id_str);

            // A -200 result from Command.parseInt is treated as not a number, so a name such as
            // "preset_x" is still reported as consumed but nothing is stored.
            if (id != -200 && value != null) {
                new_settings.presets.getPresets().put(Integer.valueOf(id), value);
            }
        } else {
            // Unrecognised names return false so the caller stores them as ordinary settings.
            return false;
        }

        return true;
    }

    /**
     * Transfers the settings from the cache to the provided settings object.
     * 
     * @param settings
     *            the settings object to transfer the settings to
     * @param cache
     *            the settings cache to transfer from
     * @param isIPSeries
     *            applied to every camera profile taken from the cache
     */
    public static void transferFromCache(EncoderSettings settings, SettingsCache cache, boolean isIPSeries) {
        if (settings == null || cache == null) {
            return;
        }

        // Existing settings and profiles are not cleared; cache entries are added to or overwrite
        // them.
        for (SettingNode setting : cache.getTopLevelNodes()) {
            String name = setting.getSetting();

            if (name.equals("camera_profiles")) {
                // The camera_profiles node is read through its children instead of as a single
                // value; when the cache has no children for it, no profiles are added.
                cache.getChildren(new SettingNode(name)).ifPresent((profiles) -> {
                    for (Map.Entry<SettingNode, Object> profile : profiles.entrySet()) {
                        if (profile.getKey().getSetting().equals("camera_profile")) {
                            CameraProfileData data = new CameraProfileData();

                            // Each profile's value is passed as a raw Map; profiles that
                            // fromSettingsCache rejects are dropped, and accepted ones get the
                            // caller's isIPSeries flag.
                            if (data.fromSettingsCache((Map) profile.getValue())) {
                                data.setIpSeries(isIPSeries);
                                settings.camera_profiles.add(data);
                            }
                        }
                    }
                });
            } else {
                // Each entry has its own try, so one bad entry is logged and the loop continues
                // with the rest.
                try {
                    String value = cache.getSettingValue(setting);

                    // Entries whose value is null are skipped rather than stored as null.
                    if (value != null) {
                        settings.put(name, value);
                    }
                } catch (BadCacheNodeException | CacheInvalidException e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to convert settings cache entry: " + setting.getSetting(), e);
                }
            }
        }
    }

    /**
     * Takes XML settings and attempts to put them into the map.
     * 
     * @param version
     *            protocol version used
     * @param sets
     *            the object to contain the settings after parsing
     * @param settings
     *            The node with the XML settings we are transferring
     */
    public static void transferFromXML(int version, EncoderSettings sets, Node settings) {
        if (sets == null || settings == null) {
            return;
        }

        // Version 200 carries camera fields flat among the other settings, so a profile is
        // appended before the loop to receive them.
        if (version == 200) {
            CameraProfileData data = new CameraProfileData();

            sets.camera_profiles.add(data);
        }

        // Cycle through and sort out their names and values and add them to ourselves.
        NodeList children = settings.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);

            if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
                String name = n.getNodeName();
                String value = Command.getNodeStringValue(n);

                if (version == 200) {
                    // Version 200 camera fields go into the first profile in the list; names
                    // checkV200CameraControl consumes are not also stored as plain settings.
                    if (checkV200CameraControl(sets.camera_profiles.get(0), name, value)) {
                        continue;
                    }
                } else if (version >= 201) {
                    // From version 201 profiles arrive nested under camera_profiles. Each
                    // camera_profile child is parsed into its own profile, and the container is
                    // skipped afterwards so it is not also stored as a setting.
                    if (name.equals("camera_profiles")) {
                        NodeList profiles = n.getChildNodes();

                        for (int j = 0; j < profiles.getLength(); j++) {
                            Node n2 = profiles.item(j);

                            // Text nodes between profiles have the name "#text", which never
                            // matches here.
                            if (n2.getNodeName().equals("camera_profile")) {
                                CameraProfileData data = new CameraProfileData();

                                if (data.parseXML(n2)) {
                                    sets.camera_profiles.add(data);
                                }
                            }
                        }

                        continue;
                    }
                }

                // All other names, and every name for versions below 200, are stored as plain
                // settings; for those versions camera_profiles is stored as an ordinary value.
                sets.put(name, value);
            }
        }
    }

    /**
     * Returns the starting value followed by the differences between consecutive numbers - e.g. 0,1,2,2,3 becomes a starting value of 0
     * and 1,1,0,1
     * 
     * @param src
     *            List of integers to be encoded
     */
    public static List<Integer> differenceCode(List<Integer> src) {
        // Null or empty input returns null rather than an empty list.
        if (src == null || src.size() <= 0) {
            return null;
        }

        List<Integer> res = new LinkedList<Integer>();
        Iterator i = src.iterator();

        if (i.hasNext()) {
            Integer i_val = (Integer) i.next();

            // A null first element yields an empty list.
            if (i_val == null) {
                return res;
            }

            int last_val = i_val.intValue();

            res.add(new Integer(last_val));

            while (i.hasNext()) {
                i_val = (Integer) i.next();

                // Null elements after the first are skipped, so the next difference is taken from
                // the last non-null value: [0, null, 3] gives [0, 3].
                if (i_val == null) {
                    continue;
                }

                int val = i_val.intValue();

                // Example: [10, 12, 12, 15] becomes [10, 2, 0, 3].
                res.add(new Integer(val - last_val));
                last_val = val;
            }
        }

        return res;
    }

    /**
     * Returns a list of numbers before differenceCode was applied
     * 
     * @param src
     *            List of integers to be decoded
     */
    public static List<Integer> differenceDecode(List<Integer> src) {
        if (src == null || src.size() <= 0) {
            return null;
        }

        List<Integer> res = new LinkedList<Integer>();
        Iterator i = src.iterator();
        // The first element is the start value and each later one is added to a running total:
        // [10, 2, 0, 3] becomes [10, 12, 12, 15].
        int last_val = ((Integer) i.next()).intValue();

        res.add(new Integer(last_val));

        while (i.hasNext()) {
            int val = ((Integer) i.next()).intValue();

            last_val += val;
            res.add(new Integer(last_val));
        }

        return res;
    }

    /**
     * Run Length encodes the values in the given list so that contiguous sequences of numbers are replaced with 'nX' values of the same number e.g. string value '5n3' is the same as
     * '5,5,5'
     * 
     * @param src
     *            The list of integers to encode
     */
    public static String runLengthEncode(List<Integer> src) {
        if (src == null || src.size() <= 0) {
            return null;
        }

        // Values are widened to long so the single long encoder does the work.
        List<Long> tmp = new LinkedList<Long>();
        Iterator i = src.iterator();

        while (i.hasNext()) {
            tmp.add(new Long(((Integer) i.next()).intValue()));
        }

        return runLengthEncodeLong(tmp);
    }

    /**
     * Run Length encodes the values in the given list of longs, see {@link #runLengthEncode(List)}.
     * 
     * @param src
     *            The list of longs to encode
     */
    public static String runLengthEncodeLong(List<Long> src) {
        if (src == null || src.size() <= 0) {
            return null;
        }

        StringBuffer rle = new StringBuffer();
        ListIterator i = src.listIterator();
        int n;
        long prev;

        while (i.hasNext()) {
            n = 1;
            // Starts a new run at the next unread element.
            prev = ((Long)i.next()).longValue();

            long last = prev;

            // Reads ahead while values equal the run's value; the read that ends the run consumes
            // one differing element.
            while (i.hasNext() && (last = ((Long) i.next()).longValue()) == prev) {
                n++;
            }

            // Steps back so the differing element starts the next run; when the list ran out, last
            // still equals prev and there is nothing to undo. Trace: [5,5,5,3] gives "5n3,3", and
            // [7] gives "7".
            if (last != prev && i.hasPrevious()) {
                i.previous();
            }

            if (n == 1) {
                // A comma is appended only when elements remain, so the string never ends with a
                // comma.
                rle.append(prev + (i.hasNext() ? "," : ""));
            } else {
                rle.append(prev + "n" + n + (i.hasNext() ? "," : ""));
            }
        }

        return rle.toString();
    }

    /**
     * Returns the list of integers that corresponds to the given run length encoded string.
     * 
     * @param src
     *            A run length encoded string
     */
    public static List<Integer> runLengthDecode(String src) {
        // Unlike runLengthDecodeLong, null or empty input yields an empty list, never null.
        List<Long> long_list = runLengthDecodeLong(src);
        List<Integer> list = new LinkedList<Integer>();

        if (long_list != null) {
            for (Iterator i = long_list.iterator(); i.hasNext(); ) {
                long val = ((Long) i.next()).longValue();

                // Each long is narrowed to int.
                list.add(new Integer((int) val));
            }
        }

        return list;
    }

    /**
     * Returns the list that corresponds to the given src.
     * 
     * @param src
     *            Run length encoded string to convert to a list of numbers
     */
    public static List<Long> runLengthDecodeLong(String src) {
        if (src == null || src.length() <= 0) {
            return null;
        }

        List<Long> res = new LinkedList<Long>();
        // Splits on commas followed by optional whitespace, so "5n3, 3" and "5n3,3" decode alike.
        String[] list = src.split(",\\s*");
        long val;
        int idx;

        for (int i = 0; i < list.length; i++) {
            // A token containing "n" is a value and a repeat count: "5n3" adds three 5s, and a
            // count of 0 or less adds nothing.
            idx = list[i].indexOf("n");

            if (idx != -1) {
                val = Command.parseLong(list[i].substring(0, idx));

                // Command.parseLong returning -200 is treated as unparseable, so the token is
                // skipped.
                if (val == -200) {
                    continue;
                }

                int runs = Command.parseInt(list[i].substring(idx + 1));

                if (runs == -200) {
                    continue;
                }

                for (int j = 0; j < runs; j++) {
                    res.add(new Long(val));
                }
            } else {
                // A token without "n" is a single value.
                val = Command.parseLong(list[i]);

                if (val == -200) {
                    continue;
                }

                res.add(new Long(val));
            }
        }

        return res;
    }

    /**
     * Un-salts and decrypts the DVR encryption (end to end encryption) keys.
     * 
     * @param encrypted_key
     *            Encrypted key
     */
    @SuppressWarnings("unused")
    private static String decryptDVREncryptionKey(String encrypted_key) {
        if (encrypted_key == null) {
            return null;
        }

        char[] salt_key = "SALT_KEY_PLACEHOLDER".toCharArray();

        return PasswordUtils.decryptPassword(new String(salt_key), encrypted_key);
    }

    /**
     * Encrypts and salts the DVR encryption (end to end encryption) keys.
     * 
     * @param decrypted_key
     *            Decrypted key
     */
    @SuppressWarnings("unused")
    private static String encryptDVREncryptionKey(String decrypted_key) {
        if (decrypted_key == null) {
            return null;
        }

        char[] salt_key = "SALT_KEY_PLACEHOLDER".toCharArray();

        return PasswordUtils.encryptPassword(new String(salt_key), decrypted_key);
    }
}
