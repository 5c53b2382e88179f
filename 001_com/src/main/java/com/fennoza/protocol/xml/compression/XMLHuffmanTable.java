/*
 * Holds one fixed Huffman code shared process-wide. A lookup map turns characters into codes for
 * compression, and a tree built from the same entries turns bits back into characters. The single
 * instance is created and filled on the first call to instance(); after that, getCode,
 * getCodeLength and decompress only read the map and tree. decompress walks the tree bit by bit
 * from the buffer start until it reaches the end-of-text leaf, then drops the consumed bytes so
 * the buffer starts at the next message. With no end marker yet it leaves the buffer untouched and
 * returns null.
 */
package com.fennoza.protocol.xml.compression;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 
 * Defines static XML Huffman table
 *
 */

public class XMLHuffmanTable
{
    // General character code for 0x03 (end of text - mark end of XML file)    
    public static final char END_OF_TEXT = 0x03;
    
    /**
     * Lazily created singleton, guarded by the synchronized instance().
     */
    private static XMLHuffmanTable s_this = null;
    
    /**
     * Maps each table character to its leaf node; used only for encoding.
     */
    private Map<Character, HuffmanNode> m_lookup_table = null;
    /**
     * Root of the decoding tree; every inner node has exactly two children and every leaf is a
     * table entry.
     */
    private HuffmanNode m_tree_root = null;
    
    
    private XMLHuffmanTable()
    {
    }
    
    
    /**
     * Synchronized so concurrent first calls build the table only once; loadTable runs before the
     * instance is returned.
     */
    public static synchronized XMLHuffmanTable instance()
    {
        if (s_this == null)
        {
            s_this = new XMLHuffmanTable();
            s_this.loadTable();
        }
        
        return s_this;
    }
    
    
    /**
     * Returns -1 for a character outside the table, which the compressor treats as unknown.
     */
    public int getCode(char c)
    {
        HuffmanNode n = m_lookup_table.get(c);
        
        if (n == null)
        {
            return -1;
        }
        
        return n.code;
    }
    
    
    /**
     * Same -1 signal as getCode for a character with no entry.
     */
    public int getCodeLength(char c)
    {
        HuffmanNode n = m_lookup_table.get(c);
        
        if (n == null)
        {
            return -1;
        }
        
        return n.code_len;
    }


    /**
     * Reads from the buffer's start on every call, so partial data is decoded again in full once
     * more bytes arrive.
     */
    public String decompress(BitBuffer buffer)
    {
        int bit = 0;
        int bits_read = 0;
        HuffmanNode n = m_tree_root;
        StringBuffer res = new StringBuffer();

        buffer.resetPos();
        
        // A 1 bit steps to the right child and a 0 bit to the left; -1 means the buffer has no
        // more bits.
        while ((bit = buffer.getNextBit()) != -1)
        {
            if (bit == 1)
            {
                n = n.right;
            }
            else
            {
                n = n.left;
            }
            
            bits_read++;
            
            // Reaching a leaf completes one character, after which decoding restarts at the root
            // for the next code.
            if ((n.left == null) && (n.right == null))
            {
                if (n.c == END_OF_TEXT)
                {
                    // Got all the data in the buffer...
                    DecimalFormat two_dp = new DecimalFormat("#0.00");
                    // The saving compares bits read against 8 bits per decoded character; e.g. 40
                    // bits for 10 characters gives 100 - 50 = 50.00%.
                    String p = two_dp.format(100.0 - (bits_read * 100.0 / (res.length() * 8)));

                    Slf4jLoggerManager.getSystemLogger().info(
                        "DECompressed " + bits_read + " bits to " + (res.length() * 8) + 
                        " bytes, Saved " + p + "%");
                    
                    // Clear up all data we just got
                    bits_read += 7;
                    // Adding 7 before shifting by 3 rounds up to whole bytes, e.g. 20 bits gives
                    // 27 >> 3 = 3 bytes. The partly used last byte is dropped too, and any later
                    // bytes stay for the next call.
                    buffer.removeBytes(bits_read >> 3);
                    
                    return res.toString();
                }
                
                res.append(n.c);

                n = m_tree_root;
            }
        }
        
        // Without an end marker the decoded characters are discarded and the position reset, so no
        // bytes are consumed.
        buffer.resetPos();

        return null;
    }


    private void loadTable()
    {
        // Entries are character, code, code length and frequency, listed in ascending frequency.
        // The tree loop needs that order because it always merges the first two list entries.
        HuffmanNode[] table =
        {
            new HuffmanNode((char)13, 11742, 15, 20),
            new HuffmanNode((char)40, 28126, 15, 28),
            new HuffmanNode((char)41, 3823, 15, 28),
            new HuffmanNode((char)71, 20207, 15, 30),
            new HuffmanNode((char)74, 12015, 15, 30),
            new HuffmanNode((char)81, 28399, 15, 30),
            new HuffmanNode((char)90, 3550, 14, 40),
            new HuffmanNode((char)9, 5819, 14, 50),
            new HuffmanNode((char)33, 14011, 14, 50),
            new HuffmanNode((char)34, 1723, 14, 50),
            new HuffmanNode((char)35, 9915, 14, 50),
            new HuffmanNode((char)36, 7867, 14, 50),
            new HuffmanNode((char)37, 16059, 14, 50),
            new HuffmanNode((char)38, 3771, 14, 50),
            new HuffmanNode((char)42, 11963, 14, 50),
            new HuffmanNode((char)43, 4795, 14, 50),
            new HuffmanNode((char)59, 12987, 14, 50),
            new HuffmanNode((char)63, 699, 14, 50),
            new HuffmanNode((char)64, 8891, 14, 50),
            new HuffmanNode((char)85, 6843, 14, 50),
            new HuffmanNode((char)88, 15035, 14, 50),
            new HuffmanNode((char)91, 2747, 14, 50),
            new HuffmanNode((char)92, 10939, 14, 50),
            new HuffmanNode((char)93, 4847, 14, 50),
            new HuffmanNode((char)94, 13039, 14, 50),
            new HuffmanNode((char)96, 751, 14, 50),
            new HuffmanNode((char)123, 8943, 14, 50),
            new HuffmanNode((char)124, 7646, 14, 50),
            new HuffmanNode((char)125, 15838, 14, 50),
            new HuffmanNode((char)126, 1775, 14, 50),
            new HuffmanNode((char)75, 9967, 14, 54),
            new HuffmanNode((char)70, 7919, 14, 60),
            new HuffmanNode((char)58, 16111, 14, 68),
            new HuffmanNode((char)66, 5871, 13, 116),
            new HuffmanNode((char)80, 1502, 12, 142),
            new HuffmanNode((char)113, 2799, 12, 204),
            new HuffmanNode((char)76, 478, 11, 258),
            new HuffmanNode((char)82, 50, 10, 510),
            new HuffmanNode((char)87, 562, 10, 510),
            new HuffmanNode((char)72, 178, 10, 514),
            new HuffmanNode((char)68, 690, 10, 524),
            new HuffmanNode((char)77, 990, 10, 658),
            new HuffmanNode((char)106, 419, 10, 694),
            new HuffmanNode((char)120, 931, 10, 714),
            new HuffmanNode((char)89, 187, 10, 724),
            new HuffmanNode((char)86, 443, 10, 820),
            new HuffmanNode((char)83, 955, 10, 828),
            new HuffmanNode((char)73, 239, 10, 860),
            new HuffmanNode((char)122, 495, 10, 870),
            new HuffmanNode((char)3, 1007, 10, 1000),
            new HuffmanNode((char)57, 306, 9, 1035),
            new HuffmanNode((char)69, 434, 9, 1064),
            new HuffmanNode((char)79, 222, 9, 1218),
            new HuffmanNode((char)44, 201, 9, 1248),
            new HuffmanNode((char)55, 457, 9, 1289),
            new HuffmanNode((char)56, 35, 9, 1340),
            new HuffmanNode((char)46, 291, 9, 1356),
            new HuffmanNode((char)78, 163, 9, 1362),
            new HuffmanNode((char)84, 155, 9, 1448),
            new HuffmanNode((char)65, 411, 9, 1508),
            new HuffmanNode((char)51, 94, 8, 2133),
            new HuffmanNode((char)67, 73, 8, 2504),
            new HuffmanNode((char)53, 27, 8, 2870),
            new HuffmanNode((char)107, 59, 8, 3080),
            new HuffmanNode((char)52, 123, 8, 3185),
            new HuffmanNode((char)98, 251, 8, 3314),
            new HuffmanNode((char)54, 47, 8, 3503),
            new HuffmanNode((char)117, 175, 8, 3515),
            new HuffmanNode((char)49, 111, 8, 3540),
            new HuffmanNode((char)119, 114, 7, 4214),
            new HuffmanNode((char)103, 30, 7, 4570),
            new HuffmanNode((char)121, 9, 7, 4740),
            new HuffmanNode((char)102, 99, 7, 5641),
            new HuffmanNode((char)100, 91, 7, 5873),
            new HuffmanNode((char)50, 15, 7, 6504),
            new HuffmanNode((char)108, 79, 7, 6552),
            new HuffmanNode((char)104, 18, 6, 7729),
            new HuffmanNode((char)112, 22, 6, 8636),
            new HuffmanNode((char)61, 54, 6, 8723),
            new HuffmanNode((char)95, 62, 6, 9209),
            new HuffmanNode((char)99, 41, 6, 10469),
            new HuffmanNode((char)45, 3, 6, 10513),
            new HuffmanNode((char)48, 8, 5, 14284),
            new HuffmanNode((char)47, 24, 5, 14402),
            new HuffmanNode((char)118, 2, 5, 14506),
            new HuffmanNode((char)109, 6, 5, 16619),
            new HuffmanNode((char)39, 14, 5, 17446),
            new HuffmanNode((char)105, 1, 5, 18658),
            new HuffmanNode((char)116, 17, 5, 18807),
            new HuffmanNode((char)10, 25, 5, 20906),
            new HuffmanNode((char)111, 19, 5, 21930),
            new HuffmanNode((char)110, 11, 5, 23103),
            new HuffmanNode((char)115, 7, 5, 25528),
            new HuffmanNode((char)97, 23, 5, 27066),
            new HuffmanNode((char)60, 31, 5, 28508),
            new HuffmanNode((char)62, 0, 4, 28508),
            new HuffmanNode((char)114, 10, 4, 31512),
            new HuffmanNode((char)101, 4, 3, 59494),
            new HuffmanNode((char)32, 5, 3, 83589)
        };
        
        // Encoding reads codes straight from these entries; the tree built below does not assign
        // or change them.
        m_lookup_table = new HashMap<Character, HuffmanNode>();
        
        for (int i=0; i<table.length; ++i)
        {
            m_lookup_table.put(table[i].c, table[i]);
        }

        LinkedList<HuffmanNode> tree = new LinkedList<HuffmanNode>();
        tree.addAll(Arrays.asList(table));
        
        // Each pass merges the two lowest-frequency nodes into a parent whose frequency is their
        // sum, shrinking the list by one until only the root remains. On the first pass, (char)13
        // at 20 and (char)40 at 28 give a parent of 48, placed before the first entry of frequency
        // 50.
        while (tree.size() > 1)
        {
            HuffmanNode l = tree.removeFirst();
            HuffmanNode r = tree.removeFirst();
            HuffmanNode p = new HuffmanNode();
            
            // The first-removed node becomes the child taken on a 0 bit and the second the child
            // taken on a 1 bit in decompress.
            p.left = l;
            p.right = r;
            p.freq = l.freq + r.freq;
            
            r.parent = p;
            l.parent = p;

            insertNode(tree, p);
        }
        
        // With more than one entry, the single node left is an inner node and serves as the root.
        m_tree_root = tree.getFirst();
        // Marks every node reachable from the root so the check below can confirm that each table
        // entry sits in the tree.
        visit(m_tree_root);
        
        // Every table entry must be reached exactly once, otherwise fail hard
        for (int i=0; i<table.length; ++i)
        {
            if (table[i].visit != 1)
            {
                Object test = null;
                // Dereferencing null throws NullPointerException, which ends table loading.
                test.toString();
            }
        }
    }


    /**
     * Inserts p before the first node of equal or higher frequency, keeping the list sorted so the
     * next two removals are again the lowest. Ties put the new parent ahead of existing nodes with
     * the same frequency.
     */
    private void insertNode(LinkedList<HuffmanNode> tree, HuffmanNode p)
    {
        boolean inserted = false;
        
        for (int i=0; i<tree.size(); ++i)
        {
            HuffmanNode n = tree.get(i);
            int res = n.compareTo(p);
            
            if (res >= 0)
            {
                tree.add(i, p);
                inserted = true;
                break;
            }
        }
        
        // A parent larger than every remaining node goes to the end.
        if (!inserted)
        {
            tree.addLast(p);
        }
    }
    
    
    /**
     * Recursive pre-order walk; recursion depth follows the tree's height.
     */
    private void visit(HuffmanNode n)
    {
        n.visit++;
        
        if (n.left != null)
        {
            visit(n.left);
        }
        
        if (n.right != null)
        {
            visit(n.right);
        }
    }
}
