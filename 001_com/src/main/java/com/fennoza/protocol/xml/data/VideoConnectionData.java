/*
 * Holds a named video link made of one incoming ConnectionData and a list of outgoing ones.
 * Equality ignores the case of the name and uses the connections' own equals.
 */
package com.fennoza.protocol.xml.data;

import java.util.Vector;

public class VideoConnectionData {

	public String name = "";
	public ConnectionData incoming = null;
	public Vector<ConnectionData> outgoing = new Vector<ConnectionData>();

	@Override
	public boolean equals(Object arg0) {
		VideoConnectionData data = (VideoConnectionData)arg0;
		return (name.equalsIgnoreCase(data.name) && incoming.equals(data.incoming) && outgoing.equals(data.outgoing));
	}

	@Override
	public int hashCode() {
		int result = (name != null ? caseInsensitiveHash(name) : 0);
		result = 31 * result + (incoming != null ? incoming.hashCode() : 0);
		result = 31 * result + (outgoing != null ? outgoing.hashCode() : 0);
		return result;
	}

	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			// Folding each char to upper case and then lower case mirrors equalsIgnoreCase, so
			// "Cam" and "CAM" hash alike and hashCode stays consistent with equals.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}
}
