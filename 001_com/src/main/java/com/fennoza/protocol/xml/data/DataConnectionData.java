/*
 * Groups the connections of one named data purpose with an optional stream UUID. Equality ignores
 * case for name and purpose, compares the connection lists in order and ignores stream.
 */
package com.fennoza.protocol.xml.data;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class DataConnectionData {
	public String name = "";
	public String purpose = "";
	public List<ConnectionData> connections = new LinkedList<>();
	public UUID stream = null;

	@Override
	public boolean equals(Object arg) {
		DataConnectionData data = (DataConnectionData) arg;
		return name.equalsIgnoreCase(data.name) && purpose.equalsIgnoreCase(data.purpose) && connections.equals(data.connections);
	}
}
