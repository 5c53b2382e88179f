/*
 * Holds a serializable description of one stored firmware file: its filename, supported hardware,
 * storage node UUID, kind, version and build, plus signed and no-crypto flags. Filename, hardware
 * list, node, kind and version are fixed at construction, while build, signed and no-crypto can be
 * changed later through setters.
 */
package com.fennoza.server.firmware;

import com.fennoza.utils.firmware.SupportedHardware;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/** This class stores a description of firmware storage */
public class StoredFirmwareDescription implements Serializable
{
	private final String filename;
	private final List<SupportedHardware> supported_encoders;
	private final UUID storage_node;
	private final String firmware_kind;
	private final String firmware_version;
	private boolean signed;
	private boolean no_crypto;
	private String build;
	
	/**
	 * The argument order is build, then no_crypto, then signed, which differs from the field
	 * order, so callers must match it.
	 */
	public StoredFirmwareDescription(
			String filename,
			List<SupportedHardware> supported_encoders,
			UUID storage_node,
			String firmware_kind,
			String firmware_version,
			String build,
			boolean no_crypto,
			boolean signed)
	{
		this.filename = filename;
		this.supported_encoders = supported_encoders;
		this.storage_node = storage_node;
		this.firmware_kind = firmware_kind;
		this.no_crypto = no_crypto;
		this.build = build;
		this.firmware_version = firmware_version;
		this.signed = signed;
	}

	public String getFilename()
	{
		return filename;
	}

	public List<SupportedHardware> getSupportedEncoders()
	{
		// Returns the list passed to the constructor itself, not a copy.
		return supported_encoders;
	}

	public UUID getStorageNode()
	{
		return storage_node;
	}
	
	public String getFirmwareKind()
	{
		return firmware_kind;
	}
	
	public String getFirmwareVersion()
	{
		return firmware_version;
	}

	public boolean isNoCrypto() {
		return no_crypto;
	}
	
	public void setNoCrypto(boolean no_crypto) {
		this.no_crypto = no_crypto;
	}

	public String getBuild() {
		return build;
	}
	
	public void setBuild(String build) {
		this.build = build;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

}
