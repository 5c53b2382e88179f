/*
 * Maps a short tag to how a stored object's content is described: its MIME type and whether the
 * payload is Base64-encoded. Lookups by tag go through a map that getMapping builds on first use.
 */
package com.fennoza.server.data.model.dao.encodervents;

import java.util.HashMap;
import java.util.Map;

public enum ObjectStoreSystemEventMapping {
	IMAGE("image/jpeg", "image", true);
	
	private static Map<String, ObjectStoreSystemEventMapping> MAPPINGS;
	
	private final String mimeType;
	private final String tag;
	private final boolean base64Encoded;
	
	ObjectStoreSystemEventMapping(String mimeType, String tag, boolean base64Encoded) {
		this.mimeType = mimeType;
		this.tag = tag;
		this.base64Encoded = base64Encoded;
	}

	public final String getMimeType() {
		return mimeType;
	}

	public final String getTag() {
		return tag;
	}

	public final boolean isBase64Encoded() {
		return base64Encoded;
	}
	
	/**
	 * Returns null for a tag that no constant carries; for example "image" gives IMAGE and "png"
	 * gives null. The map is filled inside the class lock, and the second null check stops a
	 * thread that waited on the lock from building it again.
	 */
	public static ObjectStoreSystemEventMapping getMapping(final String tag) {
		if(MAPPINGS == null) {
			synchronized (ObjectStoreSystemEventMapping.class) {
				if(MAPPINGS == null) {
					MAPPINGS = new HashMap<>();
					for(final ObjectStoreSystemEventMapping mapping : ObjectStoreSystemEventMapping.values()) {
						// If two constants shared a tag, the later one in declaration order would
						// replace the earlier.
						MAPPINGS.put(mapping.tag, mapping);
					}
				}
			}
		}
		return MAPPINGS.get(tag);
	}
}
