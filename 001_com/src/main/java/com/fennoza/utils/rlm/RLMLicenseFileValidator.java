/*
 * Checks the text of an RLM licence file and gathers every problem it finds as a message, rather
 * than stopping at the first one. isValid builds an RLMLicenseFile, which joins continuation lines
 * into logical HOST, ISV and LICENSE lines. It then runs a host validator, an ISV validator, and
 * one licence validator for each LICENSE line in turn. Each validator first parses its line into
 * fields and then checks those fields, so parsing always comes before checking. All messages are
 * merged into one ValidationResult, and the file counts as valid only when no message was added.
 */
package com.fennoza.utils.rlm;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class RLMLicenseFileValidator {
  /**
   * Both interfaces take raw text and return a new ValidationResult: RLMFileValidator handles the
   * whole file and RLMValidator handles one logical line.
   */
  private interface RLMFileValidator {
    public ValidationResult validate(String inputText);
  }
  
  private interface RLMValidator {
    public ValidationResult validate(String inputText);
  }

  /**
   * These message texts are the only output of validation, and results keep them in a set, so the
   * same text raised by several lines appears only once.
   */
  public final static String ERROR_MSG_INPUT_LICENSE_FILE_INCOMPLETE = "Input licence file incomplete. Missing HOST, ISV or LICENSE lines";
  public final static String ERROR_MSG_HOST_LINE_FORMAT_INVALID = "HOST line format is invalid";
  public final static String ERROR_MSG_LICENSE_LINE_FORMAT_INVALID = "Licence line format is invalid";
  public final static String ERROR_MSG_HOST_KEYWORD_EXPECTED = "HOST keyword expected";
  public final static String ERROR_MSG_HOSTNAME_EXPECTED = "Hostname expected";
  public final static String ERROR_MSG_HOST_ID_EXPECTED = "HostId expected";
  public final static String ERROR_MSG_HOST_ID_NOT_FOUND_ON_CLUSTER = "HostId does not correspond to any servers in this cluster";
  public final static String ERROR_MSG_RLM_PORT_INVALID = "RLM port must be greater than 1024 and less than 65536";
  public final static String ERROR_MSG_ISV_LINE_INVALID = "Licence is not ok because ISV line format is invalid";
  public final static String ERROR_MSG_ISV_NOT_DB_FILE = "Licence is not ok because ISV line does not specify a Contoso licence";
  public final static String ERROR_MSG_LICENSE_NAME_EMPTY = "Licence is not ok because the licence name is empty";
  public final static String ERROR_MSG_INVALID_END_DATE = "Licence is not ok because it has an invalid end date";
  public final static String ERROR_MSG_NO_PROVIDER = "Licence is not ok because the licence provider is empty";
  public final static String ERROR_MSG_NO_VERSION = "Licence is not ok because the licence version is empty";
  public final static String ERROR_MSG_AMOUNT_UNSPECIFIED = "Licence is not ok because the licence amount is unspecified";
  public final static String ERROR_MSG_NO_HOST_ID = "Licence is not ok because the licence hostid is empty";
  public final static String ERROR_MSG_BAD_OPTIONS = "Licence is not ok because the licence contains replace option but not issued= option";
  public final static String ERROR_MSG_HOST_ID_INVALID = "Licence is not ok because the host id is not valid";
  public final static String ERROR_MSG_TRIAL_EXPIRED = "Licence is a trial and has expired";
  public final static String ERROR_MSG_MAINTENANCE_EXPIRED = "Maintenance include in this licence does not cover this version";
  public final static String ERROR_MSG_MAINTENANCE_INVALID = "Licence file is invalid, maintenance end invalid";
  
  private final static String HOST = "HOST";
  private final static String ISV = "ISV";
  private final static String LICENSE = "LICENSE";
  
  /**
   * These prefixes mark the start of a logical line, and any line starting with none of them is
   * treated as a continuation of the previous one.
   */
  private final static String[] TOKENS = { HOST, ISV, LICENSE };

  /**
   * A new RLMLicenseFile is built on each call, so lines parsed in earlier calls never reach this
   * result. clusterHostIds may be null, which turns off the cluster host id check.
   */
  public ValidationResult isValid(String licenseFileText, String mainProduct, LocalDate productReleaseDate, List<String> clusterHostIds) {
    RLMLicenseFile licenseFile = new RLMLicenseFile(mainProduct, productReleaseDate, clusterHostIds);
    ValidationResult result = licenseFile.validate(licenseFileText);
    return result;
  }

  public static class RLMLicenseFile implements RLMFileValidator {
    private String m_hostLine;
    private String m_isvLine;
    /**
     * Every LICENSE line is kept in file order, but only the last HOST line and the last ISV line
     * seen are kept.
     */
    private List<String> m_licenseLines = new ArrayList<>();

    private final RLMHostValidator m_hostValidator = new RLMHostValidator();
    private final RLMISVValidator m_isvValidator = new RLMISVValidator();
    private final RLMLicenseValidator m_licenseValidator;
    
    public RLMLicenseFile(String mainProduct, LocalDate productReleaseDate, List<String> clusterHostIds) {
      m_licenseValidator = new RLMLicenseValidator(mainProduct, productReleaseDate, clusterHostIds);
    }

    /**
     * Lines are matched by prefix only. Lines starting with none of the three keywords, such as
     * text before the first keyword, are dropped here, and a later HOST or ISV line overwrites an
     * earlier one.
     */
    private void parse(String licenseText) {
      try (Reader r = new StringReader(licenseText);) {
        List<String> lines = extractLines(r);
        for (String nextLine : lines) {
          if (nextLine.startsWith(HOST)) {
            m_hostLine = nextLine;
          } else if (nextLine.startsWith(ISV)) {
            m_isvLine = nextLine;
          } else if (nextLine.startsWith(LICENSE)) {
            m_licenseLines.add(nextLine);
          }
        }
      } catch (IOException ioX) {
        // readLines declares IOException, so it is caught and rethrown unchecked.
        throw new RuntimeException(ioX);
      }
    }

    /**
     * Joins physical lines into logical ones: a line that starts with a keyword closes the
     * buffered line and starts a new one, while any other line is appended as it is, with no
     * separator. For example, "LICENSE p n 1 permanent 1" followed by " hostid=abc" becomes one
     * line. A continuation line must therefore carry its own leading space, or its first word runs
     * into the last word before it.
     */
    private List<String> extractLines(Reader r) throws IOException {
      List<String> completeLines = new ArrayList<>();
      List<String> partialLines = IOUtils.readLines(r);
      StringBuffer buffer = new StringBuffer();
      for (String nextLine : partialLines) {
        // The buffer-length test stops the first keyword line from storing an empty string, though
        // text before the first keyword is still stored as a line of its own.
        if (StringUtils.startsWithAny(nextLine, TOKENS) && buffer.length() > 0) {
          // Time to store this line, as a previous line has been collected.
          completeLines.add(buffer.toString());
          buffer.delete(0, buffer.length());
        }
        buffer.append(nextLine);
      }
      
      // Stores the last logical line, which no following keyword line closes.
      if (buffer.length() > 0) {
        completeLines.add(buffer.toString());
      }
      return completeLines;
    }

    @Override
    public ValidationResult validate(String licenseText) {
      parse(licenseText);
      ValidationResult overallResult = new ValidationResult();
      checkLicenseComplete(overallResult);
      overallResult.appendValidationMessages(m_hostValidator.validate(m_hostLine).getValidationMsgs());
      overallResult.appendValidationMessages(m_isvValidator.validate(m_isvLine).getValidationMsgs());
      
      for (String nextLicenseLine : m_licenseLines) {
        overallResult.appendValidationMessages(m_licenseValidator.validate(nextLicenseLine).getValidationMsgs());
        
      }
      return overallResult;
    }

    /**
     * Adds the incomplete-file message when the host or ISV line is null or empty, or when there
     * is no LICENSE line. validate ignores the returned flag.
     */
    private boolean checkLicenseComplete(ValidationResult overallResult) {
      if (StringUtils.isEmpty(m_hostLine) || StringUtils.isEmpty(m_isvLine) || m_licenseLines.isEmpty()) {
        overallResult.appendValidationMessage(ERROR_MSG_INPUT_LICENSE_FILE_INCOMPLETE);
        return false;
      } else {
        return true;
      }
    }
  }

  public static class RLMHostValidator implements RLMValidator {
    private String m_hostKeyword;
    private String m_hostName;
    private String m_hostId;
    /**
     * The value -1 marks a port that is missing or not a number, and it falls outside the accepted
     * range.
     */
    private int m_rlmPort = -1;

    @Override
    public ValidationResult validate(String inputLine) {
      ValidationResult r = new ValidationResult();
      try {
        parse(inputLine, r);
      } catch (Exception e) {
        r.appendValidationMessage(ERROR_MSG_HOST_LINE_FORMAT_INVALID);
      }

      if (StringUtils.isEmpty(m_hostKeyword)) {
        r.appendValidationMessage(ERROR_MSG_HOST_KEYWORD_EXPECTED);
      }

      if (StringUtils.isEmpty(m_hostName)) {
        r.appendValidationMessage(ERROR_MSG_HOSTNAME_EXPECTED);
      }

      if (StringUtils.isEmpty(m_hostId)) {
        r.appendValidationMessage(ERROR_MSG_HOST_ID_EXPECTED);
      }

      // Accepts ports 1025 to 65535, so 1024, 65536 and the -1 marker all fail.
      if (m_rlmPort <= 1024 || m_rlmPort >= 65536) {
        r.appendValidationMessage(ERROR_MSG_RLM_PORT_INVALID);
      }

      return r;
    }
    
    private void parse(String licenseLine, ValidationResult r) {
      // Splitting on a single space turns a double space into an empty word. For example, "HOST
      // name id 5053" leaves the host name empty, takes "name" as the host id, reads the port from
      // "id" so it becomes -1, and adds the format message for the fifth word.
      String[] words = licenseLine.split(" "); // TODO just split at one or more white space?
      m_hostKeyword = words[0];
      m_hostName = words[1];
      m_hostId = words[2];
      try {
        m_rlmPort = Integer.parseInt(words[3]);
      } catch(NumberFormatException nfX) {
        m_rlmPort = -1;
      }
      // The line must have exactly four words: keyword, host name, host id and port.
      if (words.length > 4) {
        r.appendValidationMessage(ERROR_MSG_HOST_LINE_FORMAT_INVALID);
      }
    }
  }

  private static class RLMISVValidator implements RLMValidator {
    /**
     * Set only by parse, and false when the ISV line lacks the text db_plc.
     */
    private boolean m_db_license_file;

    @Override
    public ValidationResult validate(String isvLine) {
      ValidationResult r = new ValidationResult();
         
      try {
        // A null line makes contains throw, so the flag keeps its previous value, which is false
        // on a new validator, and both ISV messages are added.
        parse(isvLine);
      } catch (Exception e) {
        r.appendValidationMessage(ERROR_MSG_ISV_LINE_INVALID);
      }
      
      if (!m_db_license_file) {
        r.appendValidationMessage(ERROR_MSG_ISV_NOT_DB_FILE); 
      }
      
      // The number of ISV lines is not checked here.
      return r;
    }
    
    private void parse(String isvLine) {
      m_db_license_file = isvLine.contains("db_plc");
    }
  }

  private static class RLMLicenseValidator implements RLMValidator {
    private final String m_mainProduct;
    private final LocalDate m_productReleaseDate;
    
    private String m_licenseName;
    private boolean m_bPermanentLicense;
    private LocalDate m_licenseEndDate;
    private LocalDate m_maintenanceEndDate;
    private String m_licenseProvider;
    private String m_licenseVersion;
    /**
     * The value -1 marks a count that is absent or not a number.
     */
    private int m_howManyLicenses = -1;
    private String m_hostId;
    private String m_licenseReplace;
    private String m_licenseIssued;
    
    private String m_licenseCheckSum;
    private String m_licenseSignature;
    
    /**
     * Words from the seventh on that match no known prefix are collected here, but validate does
     * not read them.
     */
    private List<String> m_licenseOptions = new ArrayList<>();
    
    private List<String> m_clusterHostIds;
    
    public RLMLicenseValidator(String mainProduct, LocalDate productReleaseDate, List<String> clusterHostIds) {
      m_mainProduct = mainProduct;
      m_productReleaseDate = productReleaseDate;
      m_clusterHostIds = clusterHostIds;
    }
    
    @Override
    public ValidationResult validate(String licenseLine) {
      ValidationResult r = new ValidationResult();
      try {
        parse(licenseLine);
      } catch (Exception e) {
        r.appendValidationMessage(ERROR_MSG_LICENSE_LINE_FORMAT_INVALID);
      }
      
      if (StringUtils.isEmpty(m_licenseName)) {
        r.appendValidationMessage(ERROR_MSG_LICENSE_NAME_EMPTY);
      }
      
      // A licence that is not permanent must have an end date that parses. It is still accepted on
      // the end date itself, because only dates strictly before today fail.
      if (!m_bPermanentLicense) {
        if (m_licenseEndDate == null) {
          r.appendValidationMessage(ERROR_MSG_INVALID_END_DATE);
        } else if (m_licenseEndDate.isBefore(LocalDate.now())) {
          r.appendValidationMessage(ERROR_MSG_TRIAL_EXPIRED);
        }
      } else {
        // Permanent so only checking maintenance for the main product
        if (m_licenseName.equals(m_mainProduct)) {
          if (m_maintenanceEndDate == null && !StringUtils.equals(m_licenseIssued, "issued=01-jan-2016")) {
            // No ME date in the options, which is only accepted for a licence with issued=01-jan-2016.
            r.appendValidationMessage(ERROR_MSG_MAINTENANCE_INVALID);
          } else if (m_maintenanceEndDate != null && m_maintenanceEndDate.isBefore(m_productReleaseDate)) {
            // Maintenance must last at least until the product release date, so an end date equal
            // to the release date passes.
            r.appendValidationMessage(ERROR_MSG_MAINTENANCE_EXPIRED);
          }
        }
      }
      
      if (StringUtils.isEmpty(m_licenseProvider)) {
        r.appendValidationMessage(ERROR_MSG_NO_PROVIDER);
      }
      
      if (StringUtils.isEmpty(m_licenseVersion)) {
        r.appendValidationMessage(ERROR_MSG_NO_VERSION);
      }
      
      // Fires when the count word is not a number. The word single counts as 1.
      if (m_howManyLicenses == -1) {
        r.appendValidationMessage(ERROR_MSG_AMOUNT_UNSPECIFIED);
      }
      
      if (StringUtils.isEmpty(m_hostId)) {
        r.appendValidationMessage(ERROR_MSG_NO_HOST_ID);
      } else {
        // The literal host id ANY is exempt, and a null cluster list skips this check. Otherwise
        // the exact id string, including any spaces from a quoted value, must appear in the list.
        if (!m_hostId.equals("ANY") && m_clusterHostIds != null && !m_clusterHostIds.contains(m_hostId)) {
          r.appendValidationMessage(ERROR_MSG_HOST_ID_NOT_FOUND_ON_CLUSTER);
        }
      }
      
      // A replace option is accepted only together with an issued= option.
      if (!StringUtils.isEmpty(m_licenseReplace) && StringUtils.isEmpty(m_licenseIssued)) {
        r.appendValidationMessage(ERROR_MSG_BAD_OPTIONS);
      }
      
      return r;
    }

    /**
     * Returns null for empty text or for text that does not match the pattern, and validate
     * reports that as an invalid end date. The pattern is a two-digit day, a month abbreviation
     * and a four-digit year, matched case-insensitively so lowercase month names still parse.
     */
    private LocalDate dateFromText(String text) {
      if (StringUtils.isEmpty(text)) {
        return null;
      } else {
        try {
          DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
          builder.parseCaseInsensitive();
          builder.append(DateTimeFormatter.ofPattern("dd-MMM-yyyy"));
          
          DateTimeFormatter formatter = builder.toFormatter();
          LocalDate date = LocalDate.parse(text, formatter);
          return date;
        } catch (DateTimeParseException e) {
          return null;
        }
      }
    }

    /**
     * Words sit at fixed positions: provider, name, version, expiry (permanent or a date) and
     * count (single or a number), followed by prefixed options in any order. The expiry is read
     * before the options, so the permanent flag is already known when options= is reached.
     */
    private void parse(String licenseLine) {
      String[] words = licenseLine.split(" "); // TODO just split at one or more white space?
      // A line whose first word is not exactly LICENSE leaves every field at its default, and
      // validate then reports those fields as missing.
      if (!StringUtils.equals(words[0], LICENSE)) {
        return;
      }
      m_licenseProvider = words[1];
      m_licenseName = words[2];
      m_licenseVersion = words[3];
      if (StringUtils.equals(words[4], "permanent")) {
        m_bPermanentLicense = true;
      } else {
        m_bPermanentLicense = false;
        m_licenseEndDate = dateFromText(words[4]);
      }
      if (StringUtils.equals(words[5], "single")) {
        m_howManyLicenses = 1;
      } else {
        try {
          m_howManyLicenses = Integer.parseInt(words[5]);
        } catch (NumberFormatException e) {
          m_howManyLicenses = -1;
        }
      }
      for (int i = 6; i < words.length; ++i) {
        if (StringUtils.startsWith(words[i], "_ck=")) {
          m_licenseCheckSum = words[i];
        } else if (StringUtils.startsWith(words[i], "sig=")) {
          m_licenseSignature = words[i];
        } else if (StringUtils.startsWith(words[i], "hostid=")) {
          // A hostid value may be empty and carried by the following words, and a value that opens
          // with a double quote may span several words. For example, the words hostid="a and b"
          // give the host id "a b": the opening quote is stripped, the words are joined with
          // single spaces, and the closing quote is dropped.
          String hostIdPart = words[i].substring("hostid=".length());
          // Skips the empty words that repeated spaces after hostid= produce.
          while (hostIdPart.isEmpty()) {
            if (i == words.length) {
              // Run out of words.
              return;
            } else {
              hostIdPart = words[++i];
            }
          }
          if (hostIdPart.charAt(0) == '"') {
            m_hostId = hostIdPart.substring(1);
            hostIdPart = words[++i];
  
            while (!hostIdPart.endsWith("\"")) {
              // Empty words inside the quotes are skipped, so repeated spaces collapse to one.
              if (!hostIdPart.isEmpty()) {
                m_hostId += " " + hostIdPart;
              }
  
              if (i == words.length) {
                // Run out of words.
                return;
              } else {
                hostIdPart = words[++i];
              }
            }
  
            m_hostId += " " + hostIdPart.substring(0, hostIdPart.length() - 1);
          } else {
            m_hostId = hostIdPart;
          }
        } else if (StringUtils.startsWith(words[i], "replace")) {
          // Matches any word starting with replace, with or without a value.
          m_licenseReplace = words[i];
        } else if (StringUtils.startsWith(words[i], "issued=")) {
          m_licenseIssued = words[i];
        } else if (StringUtils.startsWith(words[i], "options=")) {
          if (m_bPermanentLicense) {
            // The 8 is the length of options=. The colon-separated list is searched for the first
            // entry starting with ME, and the eight digits after it are read in ddMMyyyy order. A
            // malformed date throws, and validate reports it as a line format error. On a licence
            // that is not permanent, the options word is consumed and ignored.
            String[] options = words[i].substring(8).split(":"); 
            for (String option : options) {
              if (option.startsWith("ME")) {
                m_maintenanceEndDate = LocalDate.parse(option.substring(2), DateTimeFormatter.ofPattern("ddMMyyyy"));
                break;
              }
            }
          }
        } else {
          m_licenseOptions.add(words[i]);
        }
      }
      
    }
    
    /**
     * Returns the host id from the most recent parse, or null if none was found.
     */
    public String getHostId() {
      return m_hostId;
    }
  }
}
