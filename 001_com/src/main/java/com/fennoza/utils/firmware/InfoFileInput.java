/*
 * Parses an info XML document into FirmwareDetails objects. Each open call builds a DOM with
 * external entity and DTD loading turned off, then traverse handles the root element only if it is
 * named "releases". Each "release" child becomes current_release, with the last one winning, and
 * each "old_release" child is appended to details. readRelease maps child element names to
 * setters, taking values from a "value" attribute rather than from text, and then settles the
 * no-crypto flag and the comparison version. Parse or conversion errors make open return false,
 * and the list from earlier calls is never cleared.
 */
package com.fennoza.utils.firmware;

import java.io.CharArrayReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class InfoFileInput {
	protected DocumentBuilder parser;
	protected Document xml_document;
	/**
	 * Accumulates across open calls. Releases parsed before a failure stay in the list.
	 */
	protected List<FirmwareDetails> details = new LinkedList<>();
	/**
	 * Remains null until a "release" element has been read.
	 */
	protected FirmwareDetails current_release = null;

	public boolean open(byte[] file) {
		// new String(byte[]) decodes with the platform default charset.
		String s = new String( file );
		return open(s);
	}

	public boolean open(String file) {
		CharArrayReader input = new CharArrayReader( file.toCharArray() );
		return open(new InputSource(input));
	}

	private boolean open(InputSource source) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities or DTDs
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			factory.setXIncludeAware( false );
			factory.setExpandEntityReferences( false );
			parser = factory.newDocumentBuilder();
		} catch(ParserConfigurationException e) {
			// A configuration failure escapes as an unchecked exception instead of a false result.
			throw new RuntimeException( e );
		}

		try {
			// Exceptions from traverse, such as NumberFormatException from a version or size, also
			// land here and give false, after some details may already be stored.
			xml_document = parser.parse( source );
			traverse( xml_document );
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public FirmwareDetails getCurrentRelease() {
		return current_release;
	}

	public List<FirmwareDetails> getOldReleases() {
		return details;
	}

	/**
	 * Other elements are not descended into, so "releases" must be the root element.
	 */
	private void traverse(Node node) {
		int type = node.getNodeType();
		if (type==Node.DOCUMENT_NODE) {
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				traverse( children.item( i ) );
			}
		} else if (type==Node.ELEMENT_NODE) {
			String tag = node.getNodeName();

			if (tag.equalsIgnoreCase( "releases" )) {
				NodeList children = node.getChildNodes();
				if (children!=null) {
					for (int i = 0; i < children.getLength(); i++) {
						String server_tag = children.item( i ).getNodeName();
						if (server_tag.equalsIgnoreCase( "release" )) {
							FirmwareDetails fd = readRelease( children.item( i ) );
							// A later "release" element replaces an earlier one.
							if (fd!=null)
								current_release = fd;
						} else if (server_tag.equalsIgnoreCase( "old_release" )) {
							FirmwareDetails fd = readRelease( children.item( i ) );
							if (fd!=null)
								details.add( fd );
						}
					}
				}
			}
		}
	}

	/**
	 * Most names match ignoring case, but the "_md5", "_sha256" and "_size" suffixes and
	 * "no_crypto" are case-sensitive. Exact "md5", "sha256" and "size" are checked before the
	 * suffixes and are stored under FIRMWARE_FILENAME.
	 */
	private FirmwareDetails readRelease(Node node) {
		NodeList children = node.getChildNodes();
		if (children!=null) {
			FirmwareDetails details = new FirmwareDetails();
			Optional<Boolean> isNoCrypto = Optional.empty();
			for (int i = 0; i < children.getLength(); i++) {
				String tag = children.item( i ).getNodeName();
				if (tag.equalsIgnoreCase( "firmware_release" )) {
					details.setFirmwareRelease( getNodeValue( children.item( i ) ) );
				} else if (tag.equalsIgnoreCase( "version" )) {
					// A missing value attribute gives "", which parseInt rejects, and that fails
					// the whole open.
					final int version = Integer.parseInt( getNodeValue(children.item(i)));
					details.setSoftwareVersion( version );
					details.setRawSoftwareVersion( version );
				} else if (tag.equalsIgnoreCase( "kind" )) {
					details.setFirmwareKind( getNodeValue( children.item( i ) ) );
				} else if (tag.equalsIgnoreCase( "build" )) {
					details.setBuild( getNodeValue( children.item( i ) ) );
				} else if (tag.equalsIgnoreCase( "md5" )) {
					details.setFirmwareMD5( FirmwareDetails.FIRMWARE_FILENAME, getNodeValue( children.item( i ) ) );
				} else if (tag.equalsIgnoreCase( "sha256" )) {
					details.setFirmwareSHA256( FirmwareDetails.FIRMWARE_FILENAME, getNodeValue( children.item( i ) ) );
				} else if (tag.equalsIgnoreCase( "size" )) {
					int size = Integer.parseInt( getNodeValue( children.item( i ) ) );
					details.setFirmwareSize( FirmwareDetails.FIRMWARE_FILENAME, size );
				} else if (tag.endsWith("_md5")) {
					// Drops the 4-char "_md5" suffix, so "boot_md5" records the MD5 for the key
					// "boot".
					details.setFirmwareMD5(tag.substring(0, tag.length() - 4), getNodeValue(children.item(i)));
				} else if (tag.endsWith("_sha256")) {
					details.setFirmwareSHA256(tag.substring(0, tag.length() - 7), getNodeValue(children.item(i)));
				} else if (tag.endsWith("_size")) {
					int size = Integer.parseInt(getNodeValue(children.item(i)));
					details.setFirmwareSize(tag.substring(0, tag.length() - 5), size);
				} else if (tag.equalsIgnoreCase( "supported_hardware" )) {
					readProducts( children.item( i ), details );
				} else if (tag.equals("no_crypto")) {
					// parseBoolean is true only for "true", ignoring case. Even a false or missing
					// value counts as an explicit flag.
					isNoCrypto = Optional.of( Boolean.parseBoolean( getNodeValue( children.item( i ) ) ) );
				} else if (tag.equalsIgnoreCase( "release_date" )) {
					details.setReleaseDate( getNodeValue( children.item( i ) ) );
				} else if (tag.equalsIgnoreCase( "features" )) {
					readFeatures( children.item( i ), details );
				} else if (tag.equalsIgnoreCase( "bug_fixes" )) {
					readBugs( children.item( i ), details );
				}
			}

			// Without an explicit no_crypto flag, derive it from the version.
			// Firmware versions with no_crypto have their version value adjusted
			// for correct comparison.
			details.setNoCrypto(isNoCrypto.orElseGet(() -> isNoCryptoVersion(details.getSoftwareVersion())));
			// For example, version 10285 with no no_crypto tag has last two digits 85, so noCrypto
			// is true and the version becomes 10205, while the raw version stays 10285. With an
			// explicit true and 10205, the version stays 10205.
			if (details.isNoCrypto()) {
				details.setSoftwareVersion(convertNoCryptoVersion(details.getSoftwareVersion()));
			}

			return details;
		}

		return null;
	}

	/**
	 * Determines if the given version is a no-crypto version of the firmware
	 * (last two digits 80 or above).
	 */
	private boolean isNoCryptoVersion(int softwareVersion) {
		// Negative versions give a negative remainder and so are never no-crypto.
		return softwareVersion % 100 >= 80;
	}

	/**
	 * Removes the no-crypto offset from the given version.
	 */
	private int convertNoCryptoVersion(int softwareVersion) {
		return isNoCryptoVersion(softwareVersion) ? softwareVersion - 80 : softwareVersion;
	}

	/**
	 * Element names here are matched case-sensitively. A child element without a "value" attribute
	 * makes getNamedItem return null, and the resulting exception fails open. Products without a
	 * model are dropped, and a repeated child overwrites the earlier value.
	 */
	private void readProducts(Node item, FirmwareDetails details) {

		List<SupportedHardware> products = new ArrayList<>();
		NodeList productNodes = item.getChildNodes();
		for (int i = 0; i < productNodes.getLength(); ++i) {
			Node product = productNodes.item(i);
			if ("product".equals(product.getNodeName())) {
				SupportedHardware supportedHardware = new SupportedHardware();
				NodeList productElems = product.getChildNodes();
				for (int j = 0; j < productElems.getLength(); ++j) {
					Node elem = productElems.item(j);
					if ("minimum_version".equals(elem.getNodeName())) {
						supportedHardware.setMinimumVersion(elem.getAttributes().getNamedItem("value").getTextContent());
					} else if ("model".equals(elem.getNodeName())) {
						supportedHardware.setModel(elem.getAttributes().getNamedItem("value").getTextContent());
					} else if ("name".equals(elem.getNodeName())) {
						supportedHardware.setProduct(elem.getAttributes().getNamedItem("value").getTextContent());
					}
				}
				if (StringUtils.isNotEmpty(supportedHardware.getModel())) {
					// If the product name is missing, generate the product name from the model number:
					if (StringUtils.isEmpty(supportedHardware.getProduct())) {
						supportedHardware.setProduct(EncoderModelInfo.modelToProductName(supportedHardware.getModel()));
					}
					products.add(supportedHardware);
				}
			}
		}
		// Always set, possibly as an empty list, even when no product qualifies.
		details.setSupportedHardware(products);
	}

	private void readFeatures(Node node, FirmwareDetails details) {
		NodeList children = node.getChildNodes();
		if (children!=null) {
			// A repeated "features" element replaces the earlier list instead of extending it.
			details.setNewFeatures( new LinkedList<>() );
			for (int i = 0; i < children.getLength(); i++) {
				String tag = children.item( i ).getNodeName();
				if (tag.equalsIgnoreCase( "feature" )) {
					details.getNewFeatures().add( getNodeValue( children.item( i ) ) );
				}
			}
		}
	}

	private void readBugs(Node node, FirmwareDetails details) {
		NodeList children = node.getChildNodes();
		if (children!=null) {
			// As with features, a repeated "bug_fixes" element keeps only its own entries.
			details.setBugFixes( new LinkedList<>() );
			for (int i = 0; i < children.getLength(); i++) {
				String tag = children.item( i ).getNodeName();
				if (tag.equalsIgnoreCase( "bug_fix" )) {
					details.getBugFixes().add( getNodeValue( children.item( i ) ) );
				}
			}
		}
	}

	/**
	 * Returns the first attribute whose name matches ignoring case, or "" when the node has no
	 * attributes or no match.
	 */
	protected String getNodeNamedValue(Node node, String value) {
		NamedNodeMap attribs = node.getAttributes();
		if (attribs==null) {
			return "";
		}
		for (int j = 0; j < attribs.getLength(); j++) {
			if (attribs.item( j ).getNodeName().equalsIgnoreCase( value )) {
				return attribs.item( j ).getNodeValue();
			}
		}
		return "";
	}

	protected String getNodeValue(Node node) {
		return getNodeNamedValue( node, "value" );
	}

	/**
	 * Needs a successful open first, since it reads xml_document. getAttribute returns "" for an
	 * absent version, so nothing is appended, but the result is still true.
	 */
	protected boolean findTopLevelTag(String tag, StringBuffer version) {

		Element root = xml_document.getDocumentElement();
		if (root.getTagName().equalsIgnoreCase( tag )) {
			String temp = root.getAttribute( "version" );
			if (temp!=null)
				version.append( temp );
			return true;
		}

		return false;
	}
}
