/*
 * Base for XML compressors, with a helper that picks the compression to use from the
 * comma-separated list offered in a Hello.
 */
package com.fennoza.protocol.xml.compression;

import com.fennoza.protocol.xml.commands.Hello;

import java.util.Arrays;

public abstract class XMLCompress
{
    public XMLCompress()
    {
    }
    
    public abstract byte[] compressXML(String xml);
    
    
    public static String getCompression(Hello hello)
    {
        String comp = hello.getCompression();
        String best = null;
        
        if (comp != null)
        {
            String[] comp_list = comp.split("\\s*,\\s*");
            
            // Sorting is required for binarySearch; matches are exact and case-sensitive, e.g.
            // "Huffman , Deflate" yields Deflate.
            Arrays.sort(comp_list);

            if (Arrays.binarySearch(comp_list, "Deflate3") >= 0)
            {
                best = "Deflate3";
            }
            else if (Arrays.binarySearch(comp_list, "Deflate2") >= 0)
            {
                best = "Deflate2";
            }
            else if (Arrays.binarySearch(comp_list, "Deflate") >= 0)
            {
                best = "Deflate";
            }
            else if (Arrays.binarySearch(comp_list, "Huffman") >= 0)
            {
                best = "Huffman";
            }
        }

        // The choice is written back to the Hello, as null when the offer is null or names none of
        // the four.
        hello.setCompression(best);
        
        return best;
    }

}
