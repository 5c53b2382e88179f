package com.fennoza.protocol.xml.compression;

/**
 * Finds codec classes by name through reflection. Each must be named alg + "XMLCompress" or alg +
 * "XMLDecompress" in this package and have a public no-argument constructor.
 */
public class CompressFactory
{
    /**
     * Get a XMLCompression using algorithm specified
     * @param alg       Algorithm to use, for example "Deflate2"
     * @return          XMLCompress instance using specified algorithm, or null if failed to create the object
     */
    public static XMLCompress getCompress(String alg) {
        // Example: "Deflate2" loads com.fennoza.protocol.xml.compression.Deflate2XMLCompress.
        String className = "com.fennoza.protocol.xml.compression." + alg + "XMLCompress";
        // The cast is outside createObject's try. A found class of the wrong type throws
        // ClassCastException instead of returning null.
        return (XMLCompress)createObject(className);
    }

    /**
     * Get a XMLDecompression using algorithm specified
     * @param alg       Algorithm to use, for example "Deflate2"
     * @return          XMLDecompress instance using specified algorithm, or null if failed to create the object
     */
    public static XMLDecompress getDecompress(String alg) {
        String className = "com.fennoza.protocol.xml.compression." + alg + "XMLDecompress";
        return (XMLDecompress)createObject(className);
    }

    /**
     * Every failure listed below gives null. Callers must check for it.
     */
    private static Object createObject(String className) {
        Class clazz;
        try {
            clazz = Class.forName(className);
            return clazz.newInstance();
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        } catch (ExceptionInInitializerError e) {
        } catch (SecurityException e) {
        }
        return null;
    }
}
