/*
 * Reads and writes license key text for one ISV. A key string is split into logical entries, and
 * each LICENSE entry is broken into product, expiry, count, customer, issue date, options, host id
 * and signature. These values collect in a LicenseContent, which must pass validate() before it is
 * kept. generateKey goes the other way: it fills string templates from the held LicenseContent,
 * one block per comma-separated host id, then writes the text to a file and runs an external
 * signing tool on it. Both directions share the two date formats.
 */
package com.fennoza.utils.rlm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds a single LicenseContent, either parsed from key text or supplied directly, and turns it
 * back into license text on demand.
 */
public final class RLMLicense {
	/**
	 * Every LICENSE entry starts with "LICENSE " plus this name; both parsers skip entries with
	 * any other prefix.
	 */
	private static final String ISVName = "db_plc";

	// TVI server components
	private static final String TVIServerName = "tvi_server";
	private static final String EdgeVisServerName = "edgevis_server";
	private static final String TVIServerVersion = "1.0";

	// TVI client side products
	private static final String EdgeVisIspProduct = "edgevis_specialist";
	private static final String EdgeVisLiteProduct = "edgevis_lite";
	private static final String EdgeVisEnhancedProduct = "edgevis_enhanced";
	private static final String EdgeVisEnterpriseProduct = "edgevis_enterprise";
	private static final String EdgeVisSafeZoneProduct = "extension_safezone_2d";
	/**
	 * These two names come from Product.getName(), so parsing and generation use the same strings
	 * as that enum.
	 */
	private static final String EdgeVisExternalCameraProduct = Product.EXTENSION_EXTERNAL_CAMERA.getName();
	private static final String EdgeVisEdgeRecordingProduct = Product.EXTENSION_EDGE_RECORDING.getName();
	private static final String EdgeVisMobileProduct = "edgevis_mobile";
	private static final String SoftViewerProduct = "sw_viewer";
	// additional key code
	private static final String CustomHostID = "[[CUSTOM_HOST_ID]]";

	// additional key code
	private static final String ProductName = "[[PRODUCT_NAME]]";
	// additional key code
	private static final String ProductVersion = "[[PRODUCT_VERSION]]";
	// additional key code
	private static final String ProductExpiry = "[[PRODUCT_EXPIRY]]";
	// additional key code
	private static final String ProductLicenseCount = "[[PRODUCT_LICENSE_COUNT]]";
	// additional key code
	private static final String ProductCustomer = "[[PRODUCT_CUSTOMER]]";
	// additional key code
	private static final String ProductIssueDate = "[[PRODUCT_ISSUE_DATE]]";

	/**
	 * Appears only in the two server templates, where generateKey swaps it for the colon-joined
	 * options or "none".
	 */
	private static final String LicenseOptions = "[[LICENSE_OPTIONS]]";

	/**
	 * Written once at the top of the generated text, ahead of every per-host block.
	 */
	private static final String RLMHeaderTemplate = "HOST localhost ANY 2765\n" + "ISV " + ISVName + "\n";
	/**
	 * Token order matches the indices readLicense uses: product at 2, expiry at 4 and count at 5.
	 * The server entry is always permanent with count 1.
	 */
	private static final String TVIRLMServerLicenseTemplate = "LICENSE " + ISVName + " " + TVIServerName + " " + TVIServerVersion + " permanent 1 hostid=" + CustomHostID + " customer=\"" + ProductCustomer
			+ "\" issued=" + ProductIssueDate + " options=" + LicenseOptions + " replace\n";
	private static final String EdgeVisRLMServerLicenseTemplate = "LICENSE " + ISVName + " " + EdgeVisServerName + " " + TVIServerVersion + " permanent 1 hostid=" + CustomHostID + " customer=\""
			+ ProductCustomer + "\" issued=" + ProductIssueDate + " options=" + LicenseOptions + " replace\n";

	/**
	 * Has no line ending; licenceLine adds " replace\n" for permanent keys and "\n" otherwise.
	 */
	private static final String RLMProductLicenseEntryTemplate = "LICENSE " + ISVName + " " + ProductName + " " + ProductVersion + " " + ProductExpiry + " " + ProductLicenseCount + " hostid="
			+ CustomHostID + " customer=\"" + ProductCustomer + "\" issued=" + ProductIssueDate;

	private LicenseContent m_keyInfo;

	/**
	 * Applied with matches() to the whole signature after whitespace is removed. For example,
	 * tokens sig="AB and CD" join to sig="ABCD", which yields ABCD.
	 */
	private final Pattern m_signature_pattern = Pattern.compile("^sig=\"([^\"]+)\"");

	/**
	 * Parses and writes the expiry and issue dates: day, short month name and four-digit year,
	 * separated by hyphens. Month names follow the default locale.
	 */
	private final SimpleDateFormat m_long_df = new SimpleDateFormat("dd-MMM-yyyy");
	/**
	 * Eight-digit day-month-year form, used after the ME prefix inside the options field.
	 */
	private final SimpleDateFormat m_short_df = new SimpleDateFormat("ddMMyyyy");

	/**
	 * The time zones are set before readKey runs, because readKey parses dates with these formats.
	 */
	public RLMLicense(String key) throws Exception {
		m_long_df.setTimeZone(TimeZone.getTimeZone("UTC"));
		m_short_df.setTimeZone(TimeZone.getTimeZone("UTC"));
		m_keyInfo = new LicenseContent();
		if (!readKey(key))
			throw new Exception("Invalid RLM key.");
	}

	/**
	 * Used to generate a key from existing content. This constructor does not set the formats to
	 * UTC, so they keep the default zone.
	 */
	public RLMLicense(LicenseContent keyInfo) {
		m_keyInfo = keyInfo;
	}

	/**
	 * Parses into a fresh LicenseContent and replaces m_keyInfo only if validate() passes. An
	 * exception escaping readHardwareSignatures, such as an unterminated quoted host id, rejects
	 * the whole key. A false result from readLicense is ignored.
	 */
	private boolean readKey(String key) {
		StringReader sr = new StringReader(key);
		BufferedReader br = new BufferedReader(sr);

		LicenseContent keyInfo = new LicenseContent();
		try {
			boolean hwSigOnly = false;
			for (String line; (line = getLicenseLine(br)) != null;) {
				// only LICENSE entries are evaluated, HOST and ISV lines are skipped
				if (line.startsWith("LICENSE")) {
					// Both parsers read the same joined entry: one takes the product fields, the
					// other the host id.
					readLicense(line, keyInfo);
					readHardwareSignatures(line, keyInfo);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		if (keyInfo.validate()) {
			m_keyInfo = keyInfo;
			return true;
		}
		return false;
	}

	/**
	 * Returns the next logical entry by joining continuation lines with single spaces until a line
	 * starting with LICENSE, ISV or HOST appears. The reader is marked after each consumed line,
	 * so reset() rewinds to the start of that keyword line and the next call reads it again. For
	 * example, the lines LICENSE a b, sig="X" and LICENSE c give "LICENSE a b sig="X"" first.
	 * Leading blank lines are skipped.
	 */
	private String getLicenseLine(BufferedReader br) {
		String outStr = "";
		String line = null;
		String starts[] = { "LICENSE", "ISV", "HOST" };

		try {
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (outStr.isEmpty()) {
					outStr = line;
					br.mark(200);
					continue;
				}
				for (int i = 0; i < starts.length; i++) {
					if (line.startsWith(starts[i])) {
						br.reset();
						return outStr.trim();
					}
				}
				outStr += " " + line;
				br.mark(200);
			}
		} catch (Exception e) {

		}
		// Null signals end of input only when nothing was gathered.
		if (outStr.isEmpty()) {
			return null;
		}
		return outStr.trim();
	}

	/**
	 * Finds the last hostid= value and records it wrapped in ## markers, which prepareHostId
	 * strips again. A quoted value spans tokens: hostid="ab and cd" give ab cd.
	 */
	private void readHardwareSignatures(String license, LicenseContent keyInfo) {
		if (!license.startsWith("LICENSE " + ISVName))
			return;

		String tokens[] = license.split(" ");
		// Fewer than seven tokens means there is nothing after the count field.
		if (tokens.length < 7) {
			return;
		}
		String hwSig = "";

		// Tokens 0 to 5 are fixed fields, so named fields start at index 6.
		for (int i = 6; i < tokens.length; i++) {
			if (StringUtils.startsWith(tokens[i], "hostid=")) {
				String hostIdPart = tokens[i].substring("hostid=".length());
				// split(" ") leaves empty tokens where spaces repeat, so empty parts after hostid=
				// are skipped.
				while (hostIdPart.isEmpty()) {
					if (i == tokens.length) {
						throw new RuntimeException("Got empty HostID.");
					}
					hostIdPart = tokens[++i];
				}
				if (hostIdPart.charAt(0) == '"') {
					hwSig = hostIdPart.substring(1);
					hostIdPart = tokens[++i];

					while (!hostIdPart.endsWith("\"")) {
						if (!hostIdPart.isEmpty()) {
							hwSig += " " + hostIdPart;
						}
						if (i == tokens.length) {
							throw new RuntimeException("Missing closing '\"' on HostID.");
						}
						hostIdPart = tokens[++i];
					}
					// The last token still carries the closing quote, which is dropped here.
					hwSig += " " + hostIdPart.substring(0, hostIdPart.length() - 1);
				} else {
					hwSig = hostIdPart;
				}
			}

		}

		try {
			if (hwSig.startsWith("custom="))
				hwSig = hwSig.substring(7); // hostid=custom=...
			// contains() is a substring test on the comma-joined host id string, so a repeated id
			// is recorded only once.
			if (!hwSig.isEmpty() && !keyInfo.getHWSig().contains(hwSig))
				keyInfo.addHWSig("##" + hwSig + "##");
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Reads the fields of one entry into keyInfo. Errors are printed and return false; any setters
	 * already applied stay in effect.
	 */
	private boolean readLicense(String license, LicenseContent keyInfo) {
		if (!license.startsWith("LICENSE " + ISVName))
			return false;

		String tokens[] = license.split(" ");
		if (tokens.length < 7) {
			return false;
		}

		String product = tokens[2];
		String expiry = tokens[4];
		String licenseCountStr = tokens[5];
		String salesRef = null, issued = null, licenseOptions = null;

		String signature = null;
		for (int i = 6; i < tokens.length; i++) {
			if (StringUtils.startsWith(tokens[i], "customer="))
				salesRef = tokens[i].substring(9);
			if (StringUtils.startsWith(tokens[i], "issued="))
				issued = tokens[i].substring(7);
			if (StringUtils.startsWith(tokens[i], "options="))
				licenseOptions = tokens[i].substring(8);
			// A signature may hold spaces or wrap across lines, so every remaining token is
			// joined. It is the last field, so the loop ends here.
			if (StringUtils.startsWith(tokens[i], "sig=\"")) {
				signature = "";
				for (int j = i; j < tokens.length; j++)
					signature += tokens[j];
				signature = signature.replaceAll("\\s", "");
				Matcher matcher = m_signature_pattern.matcher(signature);
				if (matcher.matches())
					signature = matcher.group(1);
				else
					signature = "";
				break;
			}
		}
		try {
			// The count is parsed before updateLicense runs, so a non-numeric count leaves keyInfo
			// unchanged.
			int licenseCount = Integer.parseInt(licenseCountStr);

			updateLicense(product, licenseCount, signature, keyInfo);
			// The first non-empty customer value is kept; later entries do not overwrite it.
			if (salesRef != null && (keyInfo.getSalesReferenceNumber() == null || keyInfo.getSalesReferenceNumber().length() == 0))
				keyInfo.setSalesReferenceNumber(salesRef);

			if (expiry != null && expiry.length() > 0) {
				// Permanence and expiry are set for each entry, so the last entry that sets them
				// wins.
				if (expiry.equals("permanent"))
					keyInfo.setPermanent(true);
				else {
					keyInfo.setPermanent(false);
					keyInfo.setExpiryDate(m_long_df.parse(expiry));
				}
			}
			if (issued != null && issued.length() > 0)
				keyInfo.setIssuedDate(m_long_df.parse(issued).getTime());

			if (licenseOptions != null && licenseOptions.length() > 0) {
				// Options are colon-separated, as addOption writes them. Only MEddMMyyyy and
				// NOCRYPTO have an effect, so "none" and unknown options are ignored.
				String[] options = licenseOptions.split(":");
				for (String o : options) {
					if (o.startsWith("ME"))
						keyInfo.setMaintenanceEndsDate(m_short_df.parse(o.substring(2)));
					else if ("NOCRYPTO".equals(o))
						keyInfo.setNoCrypto(true);
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Picks the count and signature setters by product name. The server entry counts as valid only
	 * with a count of exactly 1. The other server name has no branch here and falls to the
	 * unknown-product message.
	 */
	private void updateLicense(String product, int licenseCount, String signature, LicenseContent keyInfo) {
		if (product.equals(EdgeVisServerName)) {
			keyInfo.setIsValidServerLicense(licenseCount == 1);
			keyInfo.setEdgeVisServer(true);
			keyInfo.setSigEdgeVisServer(signature);
		} else if (product.equals(SoftViewerProduct)) {
			keyInfo.setSoftViewers(licenseCount);
			keyInfo.setSigSwViewers(signature);
		} else if (product.equals(EdgeVisIspProduct)) {
			keyInfo.setEdgeVisSpecialist(licenseCount);
			keyInfo.setSigEdgeVisSpecialist(signature);
		} else if (product.equals(EdgeVisLiteProduct)) {
			keyInfo.setEdgeVisLiteEncoders(licenseCount);
			keyInfo.setSigEdgeVisLiteEncoders(signature);
		} else if (product.equals(EdgeVisEnterpriseProduct)) {
			keyInfo.setEdgeVisEnterpriseEncoders(licenseCount);
			keyInfo.setSigEdgeVisEnterpriseEncoders(signature);
		} else if (product.equals(EdgeVisSafeZoneProduct)) {
			keyInfo.setEdgeVisSafeZoneEncoders(licenseCount);
			keyInfo.setSigEdgeVisSafeZoneEncoders(signature);
		} else if (product.equals(EdgeVisExternalCameraProduct)) {
			keyInfo.setEdgeVisExternalCameras(licenseCount);
			keyInfo.setSigEdgeVisExternalCameras(signature);
		} else if (product.equals(EdgeVisEdgeRecordingProduct)) {
			keyInfo.setEdgeVisEdgeRecorders(licenseCount);
			keyInfo.setSigEdgeVisEdgeRecorders(signature);
		} else if (product.equals(EdgeVisEnhancedProduct)) {
			keyInfo.setEdgeVisEnhancedEncoders(licenseCount);
			keyInfo.setSigEdgeVisEnhancedEncoders(signature);
		} else if (product.equals(EdgeVisMobileProduct)) {
			keyInfo.setEdgeVisMobileEncoders(licenseCount);
			keyInfo.setSigEdgeVisMobileEncoders(signature);
		} else {
			System.out.println("Unknown product name: " + product);
		}
	}

	/**
	 * Builds one block for each comma-separated host id. Each block has a server entry only when
	 * the key is permanent, plus one entry per product with a positive count. With a null file
	 * nothing is written, the text is discarded and the result is true.
	 */
	public boolean generateKey(File f) throws Exception {
		String allNodesKey = RLMHeaderTemplate;
		for (int i = 0; i < m_keyInfo.getHWSig().split(",").length; i++) {
			String key = "";
			// The server entry type comes from the stored flag, not from which products have
			// counts.
			String serverTemplate = m_keyInfo.isEdgeVisServer() ? EdgeVisRLMServerLicenseTemplate : TVIRLMServerLicenseTemplate;

			StringBuilder sb = new StringBuilder();
			if (m_keyInfo.getMaintenanceEndsDate() != null)
				addOption(sb, "ME" + m_short_df.format(m_keyInfo.getMaintenanceEndsDate()));
			if (m_keyInfo.isNoCrypto())
				addOption(sb, "NOCRYPTO");
            // For example, a maintenance end date plus NOCRYPTO gives ME followed by eight digits,
            // then :NOCRYPTO. With neither set, the field reads none.
            String optionsStr = sb.toString();
            if( optionsStr.length() == 0 )
                optionsStr = "none";

			if (m_keyInfo.isPermanent()) {
				serverTemplate = serverTemplate.replace(LicenseOptions, optionsStr);
				key += serverTemplate;
			}
			key += licenceLine(EdgeVisIspProduct, m_keyInfo.getEdgeVisSpecialist(), m_keyInfo.isPermanent());
			key += licenceLine(EdgeVisLiteProduct, m_keyInfo.getEdgeVisLiteEncoders(), m_keyInfo.isPermanent());
			key += licenceLine(EdgeVisEnterpriseProduct, m_keyInfo.getEdgeVisEnterpriseEncoders(), m_keyInfo.isPermanent());
			key += licenceLine(EdgeVisEnhancedProduct, m_keyInfo.getEdgeVisEnhancedEncoders(), m_keyInfo.isPermanent());
			key += licenceLine(EdgeVisSafeZoneProduct, m_keyInfo.getEdgeVisSafeZoneEncoders(), m_keyInfo.isPermanent());
			key += licenceLine(EdgeVisExternalCameraProduct, m_keyInfo.getEdgeVisExternalCameras(), m_keyInfo.isPermanent());
			key += licenceLine(EdgeVisEdgeRecordingProduct, m_keyInfo.getEdgeVisEdgeRecorders(), m_keyInfo.isPermanent());
			key += licenceLine(SoftViewerProduct, m_keyInfo.getSoftViewers(), m_keyInfo.isPermanent());
			key += licenceLine(EdgeVisMobileProduct, m_keyInfo.getEdgeVisMobileEncoders(), m_keyInfo.isPermanent());

			// Replaces the placeholder in every entry of this block, so all of a host's entries
			// share its prepared id.
			key = key.replace(CustomHostID, prepareHostId(m_keyInfo.getHWSig().split(",")[i]));
			key = key.replace(ProductVersion, TVIServerVersion);
			String salesReferenceNumber = m_keyInfo.getSalesReferenceNumber();
			// An empty customer value is written as unknown, so the field is never blank.
			if (salesReferenceNumber.length() == 0)
				salesReferenceNumber = "unknown";
			key = key.replace(ProductCustomer, salesReferenceNumber);
			// If no issue date is stored, the current time is used.
			String dateStr = m_long_df.format(m_keyInfo.getIssuedDate() > 0 ? m_keyInfo.getIssuedDate() : System.currentTimeMillis());
			key = key.replace(ProductIssueDate, dateStr);
			String expiry = m_keyInfo.isPermanent() ? "permanent" : (m_long_df.format(m_keyInfo.getExpiryDate()));
			key = key.replace(ProductExpiry, expiry);
			allNodesKey += key;
		}
		if (f != null) {
			return signLicense(allNodesKey, f);
		} else
			return true;
	}

	/**
	 * Joins options with colons, the separator readLicense splits on.
	 */
	private static void addOption(StringBuilder sb, String option) {
		if (sb.length() > 0)
			sb.append(":");
		sb.append(option);
	}

	/**
	 * Returns an empty string for a count of zero or less, so unlicensed products get no entry.
	 * The remaining placeholders stay for generateKey to fill.
	 */
	private String licenceLine(String product, int count, boolean permanent) {
		if (count > 0) {
			String licenseEntry = RLMProductLicenseEntryTemplate;
			licenseEntry = licenseEntry.replace(ProductName, product);
			licenseEntry = licenseEntry.replace(ProductLicenseCount, "" + count);
			if (permanent)
				licenseEntry += " replace\n";
			else
				licenseEntry += "\n";

			return licenseEntry;
		} else
			return "";
	}

	/**
	 * Turns a stored host id back into its license form by stripping the ## markers. An id with a
	 * space is quoted: ##x y## gives "x y". An id longer than 12 characters gets custom=:
	 * abcdefghijklmn gives custom=abcdefghijklmn. Shorter ids and ids already starting with
	 * custom= are kept as they are.
	 */
	private String prepareHostId(String hostId) {
		String id = new String(hostId);
		id = id.trim();
		if (id.startsWith("##"))
			id = id.substring(2);
		if (id.endsWith("##"))
			id = id.substring(0, id.length() - 2);
		if (id.startsWith("custom="))
			return id;
		else if (id.indexOf(" ") >= 0) {
			if (id.charAt(0) != '"')
				id = "\"" + id;
			if (id.charAt(id.length() - 1) != '"')
				id += "\"";
			return id;
		} else if (id.length() > 12) {
			id = "custom=" + id;
			return id;
		}
		return id;
	}

	/**
	 * Writes the text to f, then runs the signing tool on the file's quoted absolute path. Success
	 * is an exit code of 0.
	 */
	private boolean signLicense(String key, File f) throws Exception {
		@SuppressWarnings("resource")
		FileWriter fw = new FileWriter(f);
		fw.write(key);
		fw.close();
		String rlmSignExe = "rlmsign.exe";
		File signTool = new File(rlmSignExe);
		// If the tool is not in the working directory, a path relative to the working directory is
		// tried instead.
		if (!signTool.exists()) {
			rlmSignExe = "..//..//license-bin//Rlm_win_x86//rlmsign.exe";
		}
		Runtime rt = Runtime.getRuntime();
		Process proc = rt.exec(rlmSignExe + " \"" + f.getAbsolutePath() + "\"");
		int ch;
		InputStream stdErr = proc.getErrorStream();
		InputStream stdOut = proc.getInputStream();
		OutputStream stdIn = proc.getOutputStream();
		// echo the sign tool's error output
		while ((ch = stdErr.read()) != -1)
			System.out.print((char) ch);
		int exitVal = proc.waitFor();

		stdErr.close();
		stdOut.close();
		stdIn.close();
		proc.destroy();

		return exitVal == 0;

	}

	/**
	 * After the string constructor, this is the content that passed validate().
	 */
	public LicenseContent getLicenseContent() {
		return m_keyInfo;
	}

}
