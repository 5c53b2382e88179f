package com.fennoza.server.firmware;

import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.utils.firmware.FirmwarePackage;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.Arrays;
import org.glassfish.jersey.client.ClientProperties;

/** An implementation of FirmwarePackage whose files are fetched over REST from a remote server.
 * 
 */

public class RemoteFirmwarePackage implements FirmwarePackage
{
	/** Default connection timeout for REST method calls */
	private static final int REST_CONNECT_TIMEOUT = 10 * 1000;

	private final WebTarget m_rest_target;
	private final String m_firmware_name;
	private final ControllerInterface m_ctrlr;

	/**
	 * Holds one window of bytes per file name. Each remote fetch replaces the previous window for
	 * that file.
	 */
	private final Map<String, ChunkCache> m_cache =  new HashMap<String, ChunkCache>();

	/**
	 * Bytes fetched per chunk request, so many small chunk reads are served from one
	 * 1,000,000-byte window.
	 */
	private static final int PROPOSED_LENGTH = 1000000;

	public RemoteFirmwarePackage( WebTarget rest_target, String firmware_name, ControllerInterface ctrlr )
	{
		m_rest_target = rest_target;
		m_firmware_name = firmware_name;
		m_ctrlr = ctrlr;
	}

	/**
	 * Nothing to open for a remote package.
	 * @param firmware_db_file the firmware database file to use
	 * @return always true
	 */
	@Override
	public boolean open(File firmware_db_file)
	{
		return true;
	}

	/**
	 * Nothing to close for a remote package.
	 * @return always true
	 */
	@Override
	public boolean close()
	{
		return true;
	}

	/**
	 * Nothing to load for a remote package.
	 * @param file_name the file to load
	 * @return always true
	 */
	public boolean loadFirmwareFile(String file_name)
	{
		return true;
	}

	/**
	 * Extract the requested file from the firmware package and return it as a byte[]
	 * @param file_name the name of the file to extract
	 */
	@Override
	public byte[] getFile(String file_name)
	{
		// Reads the whole file into memory. Returns null on a non-OK status, an empty entity, or
		// any exception, which is logged and not rethrown.
		byte[] bytes = null;

		try
		{
			WebTarget target = m_rest_target.path("/server/firmware/" + m_firmware_name + "/file/" + file_name);

			// Set connect and read timeouts
			target.property(ClientProperties.CONNECT_TIMEOUT, REST_CONNECT_TIMEOUT);
			// The same 10-second value is used for both the connect timeout and the read timeout.
			target.property(ClientProperties.READ_TIMEOUT, REST_CONNECT_TIMEOUT);

			// Authenticate with the system JWT
			Invocation.Builder invocation = target.request(MediaType.APPLICATION_OCTET_STREAM).header("Authorization", "Bearer " + m_ctrlr.getSystemJWT());
			Response response = invocation.get();

			try
			{
				if(response.getStatus() == Response.Status.OK.getStatusCode())
				{
					InputStream in = response.readEntity(InputStream.class);
					if(in != null)
					{
						bytes = IOUtils.toByteArray(in);
					}
				}
			}
			finally
			{
				// The response is closed in finally, so the connection is released even if reading
				// the entity throws.
				response.close();
			}
		}
		catch(Exception e)
		{
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception while getting remote firmware package.", e);
		}

		return bytes;
	}

	/**
	 * Get the MD5 sum of the entire firmware file.
	 * @param file_name the file to get the MD5 sum
	 */
	@Override
	public String getFirmwareMD5(String file_name)
	{
		String md5 = null;

		try
		{
			WebTarget target = m_rest_target.path("/server/firmware/" + m_firmware_name + "/file/" + file_name + "/md5");

			// Set connect and read timeouts
			target.property(ClientProperties.CONNECT_TIMEOUT, REST_CONNECT_TIMEOUT);
			target.property(ClientProperties.READ_TIMEOUT, REST_CONNECT_TIMEOUT);

			// Authenticate with the system JWT
			Invocation.Builder invocation = target.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", "Bearer " + m_ctrlr.getSystemJWT());
			Response response = invocation.get();

			try
			{
				if(response.getStatus() == Response.Status.OK.getStatusCode())
				{
					// The MD5 is the raw response body. It is null on a non-OK status or an
					// exception.
					md5 = response.readEntity(String.class);
				}
			}
			finally
			{
				response.close();
			}
		}
		catch(Exception e)
		{
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception while getting remote firmware MD5.", e);
		}

		return md5;
	}

	/**
	 * Extract a "chunk" of the requested file from the firmware package as a byte[]
	 * @param start the start position in the file where to begin reading the chunk
	 * @param length the length of the chunk to extract
	 * @param file_name the name of the file to extract
	 * @param total_size the total size of the file
	 */
	@Override
	public byte[] getFirmwareChunk( int start, int length, String file_name, int total_size )
	{
		byte[] bytes = getFromCache(start, length, file_name);
		if(bytes != null)
		{
			return bytes;
		}

		try
		{
			// The caller's length never affects the request size. A length above PROPOSED_LENGTH
			// therefore cannot be satisfied, and this method returns null.
			int calculated_len = calculateRequestLength(start, length, total_size);

			WebTarget target = m_rest_target.path("/server/firmware/" + m_firmware_name + "/file/" + file_name + "/chunk/" + start + "/" + calculated_len + "/" + total_size);

			// Set connect and read timeouts
			target.property(ClientProperties.CONNECT_TIMEOUT, REST_CONNECT_TIMEOUT);
			target.property(ClientProperties.READ_TIMEOUT, REST_CONNECT_TIMEOUT);

			// Authenticate with the system JWT
			Invocation.Builder invocation = target.request(MediaType.APPLICATION_OCTET_STREAM).header("Authorization", "Bearer " + m_ctrlr.getSystemJWT());
			Response response = invocation.get();

			try
			{
				if(response.getStatus() == Response.Status.OK.getStatusCode())
				{
					InputStream in = response.readEntity(InputStream.class);
					if(in != null)
					{
						updateCache(IOUtils.toByteArray(in), start, file_name);
						// The result is sliced from the fresh window, so the caller gets exactly
						// length bytes, or null if the server returned fewer.
						bytes = getFromCache(start, length, file_name);
					}
				}
			}
			finally
			{
				response.close();
			}
		}
		catch(Exception e)
		{
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception while getting remote firmware chunk.", e);
		}

		return bytes;
	}

	/**
	 * Gets the firmware package bytes out of the cache.
	 * @param start the start position in the file
	 * @param len the chunk length
	 * @param file_name the file name
	 * @return a byte array of the bytes from the package, or null if they weren't in the cache
	 */
	private byte[] getFromCache(int start, int len, String file_name)
	{
		byte[] cached_bytes = null;

		ChunkCache chunk = m_cache.get(file_name);
		if(chunk != null)
		{
			cached_bytes = chunk.getChunk(start, len);
		}

		Slf4jLoggerManager.getSystemLogger().debug("getFromCache start = " + start + "len = " + len + "file_name = " + file_name);
		return cached_bytes;
	}

	/**
	 * Stores firmware package data in the cache, replacing any data cached for the file.
	 * @param data the byte array to store
	 * @param start the byte offset in the file at which the bytes stored in data start
	 * @param file_name the name of the file being requested, and the key for the data cache
	 */
	private void updateCache( byte[] data, int start, String file_name )
	{
		Slf4jLoggerManager.getSystemLogger().debug("updateCache start = " + start + "bytes.len = " + data.length + "file_name = " + file_name);

		ChunkCache chunk = new ChunkCache(start, data);
		m_cache.put(file_name, chunk);
	}

	/**
	 * Adjusts the requested file chunk length to match what we "propose" as the ideal amount of data to get in a single request.
	 * @param start the start position in the file we should start at
	 * @param len the requested length
	 * @param total_size the total size of the file
	 * @return the proposed size
	 */
	private int calculateRequestLength( int start, int len, int total_size )
	{
		int adjusted_len = len;
		// Both branches together cover every case, so len is always replaced.
		if(start + PROPOSED_LENGTH <= total_size)
		{
			adjusted_len = PROPOSED_LENGTH;
		}
		else if(start + PROPOSED_LENGTH > total_size)
		{
			// Near the end of the file, only the remainder is requested. For example, with total
			// 2,500,000 and start 2,000,000, the request is 500,000 bytes.
			adjusted_len = total_size - start;
		}

		Slf4jLoggerManager.getSystemLogger().debug("calculateRequestLength start = " + start + "len = " + len + "total_size = " + total_size + "returning: " + adjusted_len);
		return adjusted_len;
	}

	@Override
	public Set<String> getFileList()
	{
		Set<String> file_set = null;

		try
		{
			WebTarget target = m_rest_target.path("/server/firmware/" + m_firmware_name + "/list");
	
			// Set connect and read timeouts
			target.property(ClientProperties.CONNECT_TIMEOUT, REST_CONNECT_TIMEOUT);
			target.property(ClientProperties.READ_TIMEOUT, REST_CONNECT_TIMEOUT);
	
			// Authenticate with the system JWT
			Invocation.Builder invocation = target.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", "Bearer " + m_ctrlr.getSystemJWT());
			Response response = invocation.get();
	
			try
			{
				if(response.getStatus() == Response.Status.OK.getStatusCode())
				{
					// The JSON body is parsed into a set. The result is null on a non-OK status or
					// an exception.
					file_set = response.readEntity(new GenericType<Set<String>>() {});
				}
			}
			finally
			{
				response.close();
			}
		}
		catch(Exception e)
		{
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception while getting remote firmware file list.", e);
		}

		return file_set;
	}

	/*
	 * This class stores a cache of bytes that were most recently pulled out of a requested file chunk for a download.
	 */
	public static class ChunkCache
	{
		/**
		 * File offset of cache[0].
		 */
		public final int start;
		public final byte[] cache;

		public ChunkCache( int start, byte[] cache )
		{
			this.start = start;
			this.cache = cache;
		}

		/**
		 * Gets a chunk of bytes from the cached byte array, or null if they can't be returned.
		 * @param start the start position in the file
		 * @param len the chunk length
		 * @return a byte array of the bytes from the cache, or null if they weren't in the cache
		 */
		byte[] getChunk( int start, int len )
		{
			byte[] chunk = null;

			// Hits only when the whole range lies inside the window. For example, with a window
			// starting at 1,000,000 and 1,000,000 bytes long, start 1,500,000 and len 4096 gives
			// offset 500,000, ending at 504,096.
			if(start >= this.start && (start - this.start + len) <= cache.length)
			{
				int offset = start - this.start;
				// Returns a new array of exactly len bytes, so callers cannot alter the cached
				// window.
				chunk = Arrays.copyOfRange(cache, offset, offset + len);
			}

			return chunk;
		}
	}
}
