/*
 * Reads the uuid property from a properties file named system.dat into a static field that getUUID
 * returns. loadFromFile must run before getUUID returns anything but null. If the file is missing
 * or a read fails, the uuid keeps its previous value. If the file exists but has no uuid key, the
 * uuid becomes null.
 */
package com.fennoza.server.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class loads values from the system.dat properties file.
 *
 */

@SuppressWarnings("serial")
public class SystemData extends HashMap<String, String>
{
	private static final String DEFAULT_SYSTEM_DAT_FILENAME = "system.dat";

	public static final String SYSTEM_DAT_UUID_PROPERTY = "uuid";
	private static String uuid;

	@SuppressWarnings("resource")
	public static void loadFromFile()
	{
		String filename = DEFAULT_SYSTEM_DAT_FILENAME;
		Properties props = new Properties();
		InputStream in = null;

		try
		{
			File propFile;
			// The relative name is resolved against the process's working directory.
			if ((propFile = new File(filename)).exists())
			{
				in = new FileInputStream(propFile);
				props.load(in);
				uuid = props.getProperty(SYSTEM_DAT_UUID_PROPERTY);

			}
		}
		catch (FileNotFoundException ex)
		{
			System.err.println("Can't open system data file: " + filename);
		}
		catch (IOException ioe)
		{
			System.err.println("Couldn't read from system data file: " + filename + ", " + ioe.getMessage());
		}
		finally
		{
			// Close the input stream
			if (null != in)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public static String getUUID()
	{
		return uuid;
	}

}
