/*
 * Holds one node of a Huffman tree. Leaves carry a character with its code, code length and
 * frequency. Inner nodes only link their two children and hold the sum of their frequencies.
 */
package com.fennoza.protocol.xml.compression;

public class HuffmanNode implements Comparable
{
    public char c = 0;
    public int code = 0;
    public int code_len = 0;
    public int freq = 0;
    /**
     * Incremented by each tree walk that reaches this node; table loading reads it afterwards.
     */
    public int visit = 0;
    
    public HuffmanNode parent = null;
    public HuffmanNode left = null;
    public HuffmanNode right = null;
    

    public HuffmanNode()
    {   
    }

    
    public HuffmanNode(char c, int code, int code_len, int freq)
    {
        this.c = c;
        this.code = code;
        this.code_len = code_len;
        this.freq = freq;
    }
    
    
    /**
     * Orders by frequency alone, so nodes with equal frequency compare as 0; this node ranks
     * before any object that is not a HuffmanNode (-1).
     */
    public int compareTo(Object o)
    {
        if (!(o instanceof HuffmanNode))
        {
            return -1;
        }
        
        HuffmanNode n = (HuffmanNode)o;
        return ((freq == n.freq) ? 0 : (freq > n.freq ? 1 : -1));
    }
    
    
    public boolean equals(Object o)
    {
        if (!(o instanceof HuffmanNode))
        {
            return false;
        }
        
        HuffmanNode n = (HuffmanNode)o;
        return ((c == n.c) && (freq == n.freq) && (code == n.code) && (code_len == n.code_len));
    }
    
    
    public String toString()
    {
        return "[c = " + c + ", freq = " + freq + ", code = " + code + ", len = " + code_len + "]";
    }
}
