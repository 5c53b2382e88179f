/*
 * Loads a firmware package and checks it before use. openFirmware reads info.xml, verifies an
 * optional embedded signature with a public key bundled on the classpath, parses the current
 * release and checks file checksums through FirmwareRepo.validateFirmwarePackage. The package and
 * the parsed details are held as instance state, so openFirmware must succeed before the getters
 * or getFirmwareChunk give useful results.
 */
package com.fennoza.server.firmware;

import com.fennoza.utils.firmware.FirmwareDetails;
import com.fennoza.utils.firmware.FirmwarePackage;
import com.fennoza.utils.firmware.InfoFileInput;
import com.fennoza.utils.firmware.InfoXMLSignature;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.slf4j.Logger;

public class Firmware {

	private FirmwarePackage firmware_package;
	private FirmwareDetails firmware_details;
	private List<FirmwareDetails> previous_firmwares;

	protected Logger m_sys_log = Slf4jLoggerManager.getSystemLogger();

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	protected int cap_upload_rate;

	public int getCapUploadRate() {
		return cap_upload_rate;
	}

	public void setCapUploadRate(int rate) {
		cap_upload_rate = rate;
	}

	public boolean openFirmware(FirmwarePackage firmware_package) {
		this.firmware_package = firmware_package;
		return this.openFirmware();
	}

	public boolean openFirmware() {
		if (this.firmware_package == null) {
			m_sys_log.warn("Firmware::openFirmware: Failed to get firmware package.");
			return false;
		}

		// get xml file contents from the firmware package
		byte[] xml_contents = firmware_package.getFile("info.xml");
		// A null or empty info.xml both end up as an empty string and fail the check below.
		String xml_string = "";
		if (xml_contents != null) {
			xml_string = new String(xml_contents, Charset.forName("UTF-8"));
		}
		if (StringUtils.isEmpty(xml_string)) {
			m_sys_log.warn("Firmware::openFirmware: Could not load info xml data.");
			return false;
		}

		boolean fileSignatureVerified = false;
		// The signature block is only recognised when the opening tag is followed directly by a
		// newline; otherwise verification is skipped and the release stays unsigned.
		if (xml_string.contains("<file_signature>\n")) {
			// The block runs up to, but not including, the closing releases tag with its newline.
			// If that text is absent, indexOf gives -1, substring throws, and the catch below
			// leaves the package unsigned.
			String signatureBlock = xml_string.substring(xml_string.indexOf("<file_signature>\n"), xml_string.indexOf("</releases>\n"));
			try {
				JAXBContext context = JAXBContext.newInstance(InfoXMLSignature.class);
				Unmarshaller unmarshaller = context.createUnmarshaller();
				InfoXMLSignature infoSignature = (InfoXMLSignature) unmarshaller.unmarshal(new StringReader(signatureBlock));
				// The key id from the signature block names a key file bundled under
				// /firmware/keys on the classpath.
				InputStream keyStream = getClass().getResourceAsStream("/firmware/keys/" + infoSignature.getKeyId() + ".key");
				if (keyStream == null) {
					m_sys_log.warn("Firmware::openFirmware: Unknown key type for '{}'.", infoSignature.getKeyId());
				} else {
					byte[] keyBytes = IOUtils.toByteArray(keyStream);
					Signature signature = Signature.getInstance(infoSignature.getAlgorithm());
					ASN1InputStream asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(keyBytes));
					String keyType = "";
					ASN1Primitive obj;
					// Reads the key as an X.509 SubjectPublicKeyInfo structure. Its first element
					// is the AlgorithmIdentifier sequence, whose first element is the algorithm
					// OID, and that OID is turned into a name for KeyFactory.
					if ((obj = asn1InputStream.readObject()) != null) {
						ASN1Sequence seq = ASN1Sequence.getInstance(obj);
						keyType = new DefaultAlgorithmNameFinder().getAlgorithmName((ASN1ObjectIdentifier)((DLSequence)seq.getObjectAt(0)).getObjectAt(0));
					}
					if (StringUtils.isEmpty(keyType)) {
						m_sys_log.warn("Firmware::openFirmware: Unknown key type for '{}'.", infoSignature.getKeyId());
					} else {
						KeyFactory keyFactory = KeyFactory.getInstance(keyType);
						PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
						signature.initVerify(pubKey);
						// The signed text is everything before the signature block with the
						// closing releases tag and newline appended, so the block itself is left
						// out of the verified bytes.
						String fileToTest = xml_string.substring(0, xml_string.indexOf("<file_signature>")) + "</releases>\n";
						signature.update(fileToTest.getBytes(Charset.forName("UTF-8")));
						// A mismatch is the only signature outcome that rejects the package; a
						// missing key, an unknown key type or an exception only leaves it
						// unsigned.
						if (!signature.verify(infoSignature.getSignature())) {
							m_sys_log.warn("Firmware::openFirmware: Signature does not match file.");
							return false;
						}
						fileSignatureVerified = true;
					}
				}
			} catch (Exception e) {
				// Any exception during verification leaves fileSignatureVerified false, and
				// loading carries on.
				m_sys_log.warn("Firmware::openFirmware: Couldn't verify firmware signature.", e);
			}
		}

		// parse the info file
		InfoFileInput info_file_input = new InfoFileInput();

		// The whole string, signature block included, is parsed for release data.
		if (!info_file_input.open(xml_string)) {
			m_sys_log.warn("Firmware::openFirmware: Failed to open info file from firmware package.");
			return false;
		}
		// Get the current release version from the info file.
		this.firmware_details = info_file_input.getCurrentRelease();

		if (this.firmware_details == null) {
			m_sys_log.warn("Firmware::openFirmware: Failed to get firmware details from info file.");
			return false;
		}
		// Set before validation so the details carry the signature result; firmware_details stays
		// assigned even if the checksum check below fails.
		this.firmware_details.setSigned(fileSignatureVerified);
		if (!FirmwareRepo.validateFirmwarePackage(firmware_package, firmware_details)) {
			m_sys_log.warn("Firmware::openFirmware: firmware is invalid!");
			return false;
		}

		return true;
	}


	/**
	 * Fields are not cleared, so the getters still return the closed package and its details.
	 */
	public void closeFirmware() {
		if (this.firmware_package != null) {
			this.firmware_package.close();
		}
	}

	/**
	 * Get the firmware package.
	 *
	 * @return The firmware package.
	 */
	public FirmwarePackage getFirmwarePackage() {
		return firmware_package;
	}

	/**
	 * Get the details for the latest firmware version.
	 *
	 * @return Firmware details that describe the latest firmware version.
	 */
	public FirmwareDetails getFirmwareDetails() {
		return firmware_details;
	}

	/**
	 * Get the details for the previous firmware versions.
	 *
	 * @return Firmware details that describe previous firmware releases.
	 */
	public List<FirmwareDetails> getPreviousFirmwareDetails() {
		return previous_firmwares;
	}

	/**
	 * Get a chunk from a firmware file.
	 *
	 * @param chunk_index
	 *            The index of the chunk to get.
	 * @param chunk_size
	 *            The size of the chunk to get.
	 * @param file_name
	 *            The name of the firmware file.
	 *
	 * @return The specified chunk from the firmware file.
	 */
	public byte[] getFirmwareChunk(int chunk_size, int chunk_index, String file_name) {
		// Needs a successful openFirmware, since the file size for the chunk comes from the parsed
		// release details.
		return firmware_package.getFirmwareChunk(chunk_size, chunk_index, file_name, firmware_details.getFirmwareSize(file_name));
	}
}
